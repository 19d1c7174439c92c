package bytes;

import shared.SharedHolder;

import java.nio.ByteBuffer;

/**
 * 在 ByteBuffer 上操作的字节读取基类。
 * <p>
 * 提供绝对位置读取能力：调用方给定相对偏移，
 * 本类自动叠加 {@code offset} 作为绝对索引。
 * </p>
 * <ul>
 *   <li>{@code offset}：本块数据在 {@code buffer} 中的起始绝对索引</li>
 *   <li>{@code limit}：相对读取范围的上限</li>
 * </ul>
 * <p>
 * 读取越界返回 0，read 方法按绝对位置读取，不推进 buffer 的游标。
 * </p>
 */
public abstract class ByteBufferReader {

    /** 底层缓冲区 */
    public ByteBuffer buffer;

    /** 本块在 buffer 中的起始绝对索引 */
    public int offset;

    /** 相对读取上限 */
    public int limit;

    public int count;

    public ByteBufferReader() {
        // 首次使用时创建共享默认实例
        if (SharedHolder.instance == null) {
            // This check-then-set is not atomic, so two threads constructing readers at once may
            // each create an instance.
            SharedHolder.instance = new SharedHolder();
        }
    }

    /**
     * 读取一个短整型（2 字节），返回 int。
     *
     * @param relativeIndex 相对于 offset 的偏移
     * @return 短整型值；越界返回 0
     */
    public final int readShort(int relativeIndex) {
        // Only the upper bound is checked, so a negative relativeIndex reaches getShort; the
        // result is sign-extended, e.g. bytes 0xFF 0xFE give -2, not 65534.
        if (relativeIndex < limit) {
            short val = buffer.getShort(offset + relativeIndex);
            return val;
        }
        return 0;
    }
}
