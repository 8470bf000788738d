/*
 * Overwrites the creation and modification times in an MP4 file's movie header with the current
 * time, in place. patchTimestamps opens the file for read and write, uses findBox to walk
 * top-level boxes to "moov", and then walks moov's children to "mvhd". Each search starts where
 * the file pointer was left, just after the last matched header. Version and flags are read next,
 * and each timestamp is read, stepped back over and overwritten. An IOException, such as reaching
 * the end of the file before a box is found, is printed and ends the patch.
 */
package media.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * mp4 补丁程序<br>
 * 按需针对mp4文件相应的字段进行修补
 */
public class Mp4Patcher {

    /**
     * 从指定文件位置开始顺序查找相应的box<br>
     *
     * @param file
     *            文件
     * @param type
     *            box类型
     * @return box的偏移位置和总长度
     */
    private static long[] findBox(RandomAccessFile file,
            String type) throws IOException {
        String boxType = "";
        long totalSize = 0;
        // The search starts wherever the file pointer already is, which is how the second call
        // searches inside moov.
        long currentPos = file.getFilePointer();

        ByteBuffer bytes = ByteBuffer.allocate(8);
        byte four[] = new byte[4];
        byte eight[] = new byte[8];

        // Each box header is a 4-byte big-endian unsigned size followed by a 4-byte type. A size of
        // 1 means a 64-bit size follows the type. Non-matching boxes are skipped by their total
        // size, counted from currentPos. Reading past the end of the file throws EOFException, so
        // a missing box ends the search.
        while (!type.equals(boxType)) {
            bytes.clear();

            // 尝试读取
            file.readFully(four);
            bytes.put(four, 0, 4);
            // 长度为 1 时，实际长度存放在类型之后的 8 个字节中
            if (bytes.getInt(0) == 1) {
                bytes.clear();
                file.readFully(four);
                boxType = new String(four, 0, 4);
                file.readFully(eight);
                bytes.put(eight);
                totalSize = bytes.getLong(0);
            } else {
                // The unsigned conversion keeps sizes above 2^31-1 positive.
                totalSize = Integer.toUnsignedLong(bytes.getInt(0));
                file.readFully(four);
                boxType = new String(four, 0, 4);
            }
            // 长度为 0 时，box 延伸到文件末尾
            if (totalSize == 0) {
                totalSize = file.length() - currentPos;
            }
            System.out.println("box size: " + totalSize + "; type: " + boxType);
            if (boxType.equals(type)) {
                // The file pointer is left just past this box's header, 8 bytes or 16 with a
                // 64-bit size, where the caller reads the box body.
                return new long[]{currentPos, totalSize};
            }

            // For example, a 24-byte "ftyp" box at offset 0 moves the search to offset 24.
            currentPos += totalSize;
            file.seek(currentPos);
        }
        return new long[2];
    }


    /**
     * 读取数据
     */
    private static byte readByte(RandomAccessFile file) throws IOException {
        return file.readByte();
    }

    private static <T extends Number> T readNumber(RandomAccessFile file,
            int size) throws IOException {
        // The bytes read go at the start of a zero-filled 8-byte buffer, and the value is read
        // big-endian from index 0, which is ByteBuffer's default order. A 1-byte read gives that
        // byte, and a 4-byte read gives the 32-bit value.
        ByteBuffer bytes = ByteBuffer.allocate(8);
        byte array[] = new byte[size];
        file.readFully(array);
        bytes.put(array);
        if (Byte.BYTES == size) {
            return (T) Byte.valueOf(bytes.get(0));
        } else if (size > Short.BYTES && Integer.BYTES >= size) {
            return (T) Integer.valueOf(bytes.getInt(0));
        } else if (size > Integer.BYTES && Long.BYTES >= size) {
            return (T) Long.valueOf(bytes.getLong(0));
        } else {
            return (T) Byte.valueOf((byte) 0);
        }
    }

    /**
     * 修补mp4文件Mvhd的创建时间和修改时间为当前<br>
     *
     * @param filePath
     *            文件路径
     */
    public static void patchTimestamps(String filePath) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(filePath, "rw");
            long[] moovBox = Mp4Patcher.findBox(file, "moov");
            if (moovBox[1] > 0) {
                System.out.println("moov box position: " + moovBox[0] + "; size: " + moovBox[1]);
                long[] mvhdBox = Mp4Patcher.findBox(file, "mvhd");
                if (mvhdBox[1] > 0) {
                    String pref = "----";
                    System.out.println(pref + "mvhd box position: " + mvhdBox[0] + "; size: " + mvhdBox[1]);

                    // box version
                    byte version = readByte(file);
                    System.out.println(pref + "mvhd box version: " + version);
                    // box flag
                    int flag = readNumber(file, 3);
                    System.out.println(pref + "mvhd box flag: " + flag);

                    // time base
                    Date mp4Epoch = new Date(1904, 1, 1);
                    Date unixEpoch = new Date(1970, 1, 1);
                    long offset = unixEpoch.getTime() - mp4Epoch.getTime();
                    // 本地时间对齐到1904-1-1距现在的秒数
                    int secondsSince1904 = (int) Math.abs((System.currentTimeMillis() + offset) / 1000);
                    // 版本 1 的时间占八个字节，版本 0 占四个字节
                    int timeSize = version == 1 ? Long.BYTES : Integer.BYTES;
                    // One 8-byte big-endian array serves both sizes. Each write takes its last
                    // timeSize bytes, for example bytes 4 to 7 for version 0.
                    byte[] time = ByteBuffer.allocate(Long.BYTES).putLong(Integer.toUnsignedLong(secondsSince1904)).array();
                    // time
                    System.out.println(pref + "mvhd box create at: " + readNumber(file, timeSize));
                    // 指针移动到刚才读的时间字节之前
                    file.seek(file.getFilePointer() - timeSize);
                    // 写时间字节
                    file.write(time, Long.BYTES - timeSize, timeSize);

                    // time
                    System.out.println(pref + "mvhd box modify at: " + readNumber(file, timeSize));
                    // 指针移动到刚才读的时间字节之前
                    file.seek(file.getFilePointer() - timeSize);
                    // 写时间字节
                    file.write(time, Long.BYTES - timeSize, timeSize);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
