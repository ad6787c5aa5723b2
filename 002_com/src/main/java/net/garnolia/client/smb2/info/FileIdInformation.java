/*
 * Decodes the 24-byte FileIdInformation structure, from a Buf or a raw byte array, into a mutable
 * value object once it has checked that enough bytes remain. fitsIn64Bits() tells callers whether
 * the upper half of the 128-bit id is zero, and if it is, fileId64() gives the whole id as a long.
 * equals and hashCode compare the volume serial and the id bytes by content, so two decodes of the
 * same bytes are equal.
 */
package net.garnolia.client.smb2.info;

import java.util.Arrays;

import net.garnolia.client.smb2.Smb2DecodeException;
import net.garnolia.client.util.Buf;
import net.garnolia.client.util.Hex;

/**
 * SMB2 {@code FileIdInformation}: the file's identity inside its volume - a 64-bit
 * {@code VolumeSerialNumber} and a 128-bit {@code FileId}.
 *
 * <p>The 128-bit value is kept verbatim (lowercase hex in {@link #toString()}).
 *
 * <p>Layout (24 bytes):
 * <pre>
 *  off  0   uint64  VolumeSerialNumber
 *  off  8   byte[16] FileId (opaque)
 * </pre>
 */
public final class FileIdInformation {

    public static final int SIZE = 24;

    public long volumeSerialNumber;
    public byte[] fileId = new byte[16];

    public static FileIdInformation decode(Buf b) {
        // Checked before anything is read, so a short buffer fails with the required and remaining
        // byte counts and no field is half-filled.
        if (b.remaining() < SIZE) {
            throw new Smb2DecodeException("FileIdInformation needs " + SIZE
                    + " bytes but only " + b.remaining() + " remain");
        }
        FileIdInformation i = new FileIdInformation();
        i.volumeSerialNumber = b.readLong();
        // This replaces the default 16-byte array, so the field holds whatever array readRaw16
        // returns.
        i.fileId = b.readRaw16();
        return i;
    }

    public static FileIdInformation decode(byte[] buffer) {
        return decode(new Buf(buffer));
    }

    /** The first 8 bytes of the FileId as a little-endian long; whether this is the file's
     *  full identity depends on {@link #fitsIn64Bits()}. */
    public long fileId64() {
        long v = 0;
        // Walks from byte 7 down to byte 0, shifting left each time, so byte 0 ends up lowest:
        // bytes 01 00 00 00 00 00 00 00 give 1, and 00 01 00 00 00 00 00 00 give 256.
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (fileId[i] & 0xFFL);
        }
        return v;
    }

    /** True when the FileId's upper 8 bytes are zero. */
    public boolean fitsIn64Bits() {
        for (int i = 8; i < 16; i++) {
            if (fileId[i] != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileIdInformation other)) {
            return false;
        }
        // The id is compared by content with Arrays.equals, because two decodes produce distinct
        // arrays.
        return volumeSerialNumber == other.volumeSerialNumber
                && Arrays.equals(fileId, other.fileId);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(volumeSerialNumber) * 31 + Arrays.hashCode(fileId);
    }

    @Override
    public String toString() {
        return "FileIdInformation[volume=" + Long.toHexString(volumeSerialNumber)
                + " id=" + Hex.encode(fileId) + "]";
    }
}
