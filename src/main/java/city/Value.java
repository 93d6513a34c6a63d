/*
 * Holds a value that is either an int (byte array null) or a byte string, and converts between the
 * two on demand: parse turns decimal bytes into the int form, and getBytes renders the int as
 * decimal text. Static helpers treat a byte array as a tagged two-dimensional array: each
 * unescaped 0 byte opens an item and each unescaped 1 byte opens a row. startOf and endOf locate
 * an item's bytes, and splice replaces them. Items are addressed by one flat index counted across
 * all rows, which index and rown convert to and from row and column.
 */
package city;

// Arrays are stored as tagged byte sequences: tag 1 starts a row, tag 0 starts an item,
// and tag 12 escapes the byte that follows it.
public final class Value {
    public int m_iValue = 0;
    /**
     * Null means int form; any non-null array, even an empty one, means byte form, and toString
     * and getBytes then ignore m_iValue.
     */
    public byte[] m_abValue = null;

    public Value(int intValue) {
        this.m_iValue = intValue;
    }

    public Value(byte[] bytes) {
        this.m_abValue = bytes;
    }

    public Value(byte[] bytes, int intValue) {
        this.m_abValue = bytes;
        this.m_iValue = intValue;
    }

    public Value(String str) {
        this.m_abValue = DataCodec.encodeChars(str);
    }

    public final String toString() {
        // An int prints as decimal, and empty bytes give "" without calling DataCodec.
        if (m_abValue == null)
            return String.valueOf(m_iValue);
        else
            return m_abValue.length == 0 ? "" : DataCodec.toString(m_abValue, 0, m_abValue.length);
    }

    /**
     * Two int-form values compare as ints; otherwise both are compared as bytes, so Value(42)
     * equals a Value holding the bytes "42".
     */
    public final boolean equals(Value other) {
        if (other == null) {
            return false;
        } else if (m_abValue == null && other.m_abValue == null) {
            return m_iValue == other.m_iValue;
        } else {
            return DataCodec.isEq(getBytes(), other.getBytes());
        }
    }

    /**
     * The clone shares the byte array. concat and intOp swap in a new reference and so leave the
     * other copy alone, but a static set whose lengths match writes into that array in place.
     */
    public final Value getClone() {
        Value clone = new Value(m_iValue);
        clone.m_abValue = m_abValue;
        return clone;
    }

    public final boolean isEmpty() {
        // Empty bytes count both as empty and, in isInteger, as an integer; isInteger does not
        // check the bytes for digits.
        return m_abValue != null && m_abValue.length == 0;
    }

    public final boolean isInteger() {
        return m_abValue == null || m_abValue.length == 0;
    }

    public final byte[] getBytes() {
        return m_abValue == null ? String.valueOf(m_iValue).getBytes() : m_abValue;
    }

    /**
     * Empty bytes give 0; non-numeric bytes make parse throw NumberFormatException.
     */
    public final int getInt() {
        parse();
        return m_iValue;
    }

    /**
     * Example: a value of 10 compared with 3 gives 7, so the sign orders the two values.
     */
    public final int compare(int i) throws Exception {
        parse();
        return m_iValue - i;
    }

    public final boolean isEq(int value) {
        // Any parse failure gives false instead of an exception.
        try {
            parse();
            return this.m_iValue == value;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: int 7 concatenated with the bytes "x" becomes the bytes "7x"; an empty value simply
     * takes the argument array.
     */
    public final void concat(byte[] value) {
        if (isEmpty()) {
            m_abValue = value;
        } else {
            byte[] current = getBytes();
            if (value.length == 0) {
                // Even with nothing to append, the int form turns into its decimal bytes, so 7
                // becomes "7".
                m_abValue = current;
            } else {
                m_abValue = new byte[current.length + value.length];

                System.arraycopy(current, 0, m_abValue, 0, current.length);
                System.arraycopy(value, 0, m_abValue, current.length, value.length);
            }
        }
    }

    /**
     * With isInteger set, op 0 is bitwise OR and op 1 clears bits: (0, 5, 3) gives 7 and (1, 6, 3)
     * gives 4; without it they add and subtract, giving 8 and 3.
     */
    public static final int intOp(int op, int v1, int v2, boolean isInteger) {
        switch (op) {
            case 0:
                return isInteger ? v1 | v2 : v1 + v2;
            case 1:
                return isInteger ? v1 & ~v2 : v1 - v2;
            case 2:
                return v1 ^ v2;
            case 3:
                return v1 & v2;
            case 4:
                return v1 | v2;
            case 5:
                return ~v2;
            case 6:
                return v1 * v2;
            case 7:
                // A v2 of 0 throws ArithmeticException here and in op 8.
                return v1 / v2;
            case 8:
                return v1 % v2;
            default:
                // Any other op returns v2, so it acts as plain assignment.
                return v2;
        }
    }

    public final void intOp(int op, int v2) {
        // Parsing first turns bytes like "12" into 12; passing false makes op 0 add and op 1
        // subtract, and the result is always left in int form.
        parse();
        m_abValue = null;
        m_iValue = intOp(op, m_iValue, v2, false);
    }

    public static final byte[] array(int rowCount, int itemCount, byte[] item) {
        // Both counts must be at least 1, and the same item bytes are copied into every slot.
        if (rowCount >= 1 && itemCount >= 1) {
            // Each row takes one row tag, and each of its itemCount items takes one item tag plus a
            // copy of item; for rowCount 2, itemCount 3 and a 2-byte item that is 2 + 3*2*3 = 20
            // bytes.
            byte[] result = new byte[rowCount + (item.length + 1) * rowCount * itemCount];
            int pos = 0;

            for (int row = 0; row < rowCount; ++row) {
                result[pos++] = 1;

                for (int col = 0; col < itemCount; ++col) {
                    result[pos++] = 0;
                    System.arraycopy(item, 0, result, pos, item.length);
                    pos += item.length;
                }
            }

            return result;
        } else {
            throw new RuntimeException("Недопустимый размер массива [" + rowCount + "," + itemCount + "]");
        }
    }

    /**
     * Returns the flat item number of column j in row i; in array(2, 3, item), row 1 column 0 is
     * item 3.
     */
    public static final int index(byte[] data, int i, int j) {
        int item = -1;
        int row = -1;
        int col = -1;
        int pos = 0;

        // Columns restart at -1 on each row tag, while item keeps counting across rows.
        while (row != i || col != j) {
            if (pos >= data.length) {
                throw new RuntimeException("Элемент [" + i + "," + j + "] не найден");
            }

            byte tag = data[pos++];
            // Tag 12 skips the following byte, so an item can hold 0 or 1 bytes without them being
            // read as tags.
            if (tag == 12) {
                ++pos;
            } else if (tag == 0) {
                ++col;
                ++item;
            } else if (tag == 1) {
                ++row;
                col = -1;
            }
        }

        return item;
    }

    public static final int nitem(byte[] data) {
        return countTagged(data, 0);
    }

    public static final int nrow(byte[] data) {
        return countTagged(data, 1);
    }

    /**
     * Returns the row holding flat item index; with three items per row, item 4 is in row 1.
     */
    public static final int rown(byte[] data, int index) {
        int item = -1;
        int row = -1;
        int pos = 0;

        while (item != index) {
            if (pos >= data.length) {
                throw new RuntimeException("Элемент с индексом " + index + " не найден");
            }

            byte tag = data[pos++];
            if (tag == 12) {
                ++pos;
            } else if (tag == 0) {
                ++item;
            } else if (tag == 1) {
                ++row;
            }
        }

        return row;
    }

    /**
     * The copy runs from just after the item's tag to the next unescaped tag and keeps any escape
     * bytes as stored.
     */
    public static final byte[] get(byte[] data, int index) {
        int start = startOf(data, index);
        int end = endOf(data, start);

        byte[] item = new byte[end - start];
        System.arraycopy(data, start, item, 0, item.length);
        return item;
    }

    /**
     * Returns the same array, written in place, when the new value has the old length, and a new
     * array otherwise, so callers must use the result.
     */
    public static final byte[] set(byte[] data, int index, byte[] value) {
        int start = startOf(data, index);
        int end = endOf(data, start);

        return splice(data, start, end, value, 0, value.length);
    }

    /**
     * Copies item srcIndex of src over item dstIndex of dst, with the same in-place or new-array
     * result as set.
     */
    public static final byte[] setitem(byte[] dst, int dstIndex, byte[] src, int srcIndex) {
        int dstStart = startOf(dst, dstIndex);
        int dstEnd = endOf(dst, dstStart);
        int srcStart = startOf(src, srcIndex);
        int srcEnd = endOf(src, srcStart);

        return splice(dst, dstStart, dstEnd, src, srcStart, srcEnd);
    }

    private void parse() {
        if (m_abValue != null) {
            if (m_abValue.length == 0) {
                m_iValue = 0;
            } else {
                // Only a successful parse drops the byte form; an unparsable value throws
                // NumberFormatException and leaves m_abValue as it was.
                m_iValue = Integer.parseInt(new String(m_abValue));
                m_abValue = null;
            }
        }
    }

    private static int countTagged(byte[] data, int tag) {
        int count = 0;

        // Escaped bytes are skipped, so only real tags are counted.
        for (int pos = 0; pos < data.length; ++pos) {
            byte b = data[pos];
            if (b == 12) {
                ++pos;
            } else if (b == (byte) tag) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns the position just after the index-th item tag; row tags do not change the count.
     */
    private static int startOf(byte[] data, int index) {
        int item = -1;
        int pos = 0;

        while (item != index) {
            if (pos >= data.length) {
                throw new RuntimeException("Элемент с индексом " + index + " не найден");
            }

            byte tag = data[pos++];
            if (tag == 12) {
                ++pos;
            } else if (tag == 0) {
                ++item;
            }
        }

        return pos;
    }

    /**
     * Stops at the next unescaped item or row tag, or at the end of the data for the last item.
     */
    private static int endOf(byte[] data, int from) {
        while (from < data.length) {
            byte tag = data[from];
            if (tag == 12) {
                ++from;
            } else if (tag == 0 || tag == 1) {
                return from;
            }

            ++from;
        }

        return from;
    }

    /**
     * Example: replacing a 2-byte item in 20 bytes of data with 3 bytes builds a new 21-byte
     * array; equal lengths overwrite data itself.
     */
    private static byte[] splice(byte[] data, int start, int end, byte[] newBytes, int insertOffset, int insertEnd) {
        int oldLength = end - start;
        int newLength = insertEnd - insertOffset;
        if (oldLength == newLength) {
            System.arraycopy(newBytes, insertOffset, data, start, oldLength);
            return data;
        } else {
            byte[] result = new byte[data.length - oldLength + newLength];
            System.arraycopy(data, 0, result, 0, start);
            System.arraycopy(newBytes, insertOffset, result, start, newLength);
            System.arraycopy(data, end, result, start + newLength, data.length - end);
            return result;
        }
    }
}
