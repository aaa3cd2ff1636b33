/*
 * Static helpers for the chunk wire format and for HTTP exchange. Each chunk opens with a short
 * id, ends with the byte 255, and strings are written as an unsigned 16-bit byte length followed
 * by bytes in AssetReader.encoding. The read helpers rethrow IOException through sneakyThrow, so
 * callers need not declare it. fetchWithRetry applies xorKey to the body, posts it with the auth
 * headers, and applies the key again to the reply. packedState packs a 16-bit low word, an 8-bit
 * middle byte and a 32-bit high int into one long, read and updated through the get/set helpers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * PacketUtil - 청크 읽기/쓰기와 서버 통신 도우미.
 */
public class PacketUtil {

    // --- 정적 필드 ---

    public static long packedState;

    // 요청/응답 본문을 XOR하는 키 (null이면 사용하지 않음)
    static byte[] xorKey;

    // --- 메서드 ---

    public static int getLowWord() {
        // Bits 0 to 15 of packedState; e.g. 0x0000000700561234 gives 0x1234.
        return (int) (packedState & 0xffffL);
    }

    public static int lowWordOf(long value) {
        return (int) (value & 0xffffL);
    }

    public static int readUByte(DataInputStream stream)
            throws IOException {
        return stream.readUnsignedByte();
    }

    /**
     * The high int is set to 0.
     */
    public static long packValue(int lowWord, int middleByte) {
        return pack(lowWord, middleByte, 0);
    }

    public static long pack(int lowWord, int middleByte, int highInt) {
        // Masks keep the low word to 16 bits and the middle byte to 8 bits; the int part is never
        // negative, so widening to long adds no sign bits. Example: pack(0x1234, 0x56, 7) gives
        // 0x0000000700561234.
        return ((lowWord & 0xffff) | ((middleByte & 255) << 16) | ((long) highInt << 32));
    }

    /**
     * Sends the body to the given address and returns the response body.
     * Failed attempts are retried until maxAttempts is reached.
     */
    public static ByteArrayInputStream fetchWithRetry(int maxAttempts, String url, byte[] body) {
        if (xorKey != null) {
            // With a null dest, xorBytes writes into a new array, so the caller's body array is
            // left unchanged.
            body = xorBytes(null, body, xorKey);
        }
        // The loop ends only by returning a response or by throwing once attempt reaches
        // maxAttempts.
        for (int attempt = 1; ; attempt++) {
            try {
                // Waits on ScratchpadStore before each attempt, including retries.
                ScratchpadStore.awaitIdle();
                int status = -1;
                HttpRequest http = ScratchpadStore.postForm(url, body);
                try {
                    try {
                        // makes the checked IOException that connect() passes through catchable
                        if (false) {
                            throw (IOException) null;
                        }
                        addAuthHeaders(http);

                        ScratchpadStore.connect(http);

                        byte[] response = ScratchpadStore.readResponseBody(http);

                        if (xorKey != null) {
                            // The reply is XORed in place, since dest and src are the same array.
                            response = xorBytes(response, response, xorKey);
                        }

                        return new ByteArrayInputStream(response);
                    } finally {
                        // Read in finally so the status is known even when connect or reading the
                        // body threw.
                        status = http.getResponseCode();
                    }
                } finally {
                    // Disconnect runs on every attempt; a 503 status then adds a 3-second pause
                    // before the next step, whether the attempt returned or threw.
                    http.disconnect();
                    // 503 응답이면 잠시 대기
                    if (status == 503) {
                        ErrorReporter.sleep(3000L);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // 上限に達したらエラーとしてスロー
                if (attempt >= maxAttempts) {
                    throw sneakyThrow(e);
                }
                // Code 9 waits 100 ms and undoes the increment, so that retry does not use up an
                // attempt.
                if (e instanceof ServerException
                        && ((ServerException) e).getCode() == 9) {
                    // 코드 9 - 잠시 대기 후 재시도 (시도 횟수에 넣지 않음)
                    ErrorReporter.sleep(100L);
                    attempt--;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                // 上限に達したらエラーとして再スロー
                if (attempt >= maxAttempts) {
                    throw e;
                }
                // 잠시 대기 후 재시도 (시도 횟수에 넣지 않음)
                ErrorReporter.sleep(100L);
                // As with code 9, the decrement cancels the loop's increment, so attempt keeps its
                // value for the next try.
                attempt--;
            }
        }
    }

    public static void setMiddleByte(int value) {
        // Rebuilds the long from the current low word and high int, so only bits 16 to 23 change.
        packedState = pack(getLowWord(), value, getHighInt());
    }

    /**
     * 아이템 레코드를 쓴다. item이 null이면 빈 레코드를 쓴다.
     */
    public static void writeRecord(ChunkWriter writer, ItemStack item, int value) {
        // A null item still writes a full 14-byte record (8 + 4 + 1 + 1 bytes), all zero, keeping
        // the record size fixed.
        if (item == null) {
            writer.writeLong(0L);
            writer.writeInt(0);
            writer.writeByte(0);
            writer.writeByte(0);
        } else {
            writer.writeLong(item.uid);
            writer.writeInt(item.def.id);
            writer.writeByte(item.getCount());
            writer.writeByte(value);
        }
    }

    public static void writeStringField(ChunkWriter writer, String text) {
        try {
            // Same layout as writeString, but written to a ChunkWriter and with the encoding error
            // turned into an Error.
            byte[] encoded = text.getBytes(AssetReader.encoding);
            writer.writeShort(encoded.length);
            writer.write(encoded);
        } catch (UnsupportedEncodingException ex) {
            throw new Error();
        }
    }

    public static void checkEndMarker(DataInput input) {
        try {
            // Any byte other than 255 means the stream is out of step with the expected layout.
            if (input.readUnsignedByte() != 255) {
                throw new IOException();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void expectChunkId(DataInput input, int chunkId) {
        try {
            short readId = input.readShort();
            if (readId != chunkId) {
                // The id is read as a signed short; e.g. reading 1033 when 1032 is needed fails
                // with both numbers in the message.
                throw new IOException("invChuncId read:" + readId + " need:" + chunkId);
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void writeEndMarker(DataOutput output) {
        try {
            output.writeByte(255);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void writeChunkId(DataOutput output, int chunkId) {
        try {
            output.writeShort(chunkId);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void writeString(DataOutput dataOut, String content) throws IOException {
        byte[] encoded = content.getBytes(AssetReader.encoding);
        dataOut.writeShort(encoded.length);
        dataOut.write(encoded);
    }

    public static void addAuthHeaders(HttpRequest request) {
        request.setHeader("X-ASOBIMO-ID", ServerProtocol.uniqueId);
        request.setHeader("X-ASOBIMO-TOKEN", ServerProtocol.deviceKey);
        // The store flag is "TRUE" only when Platform.getStoreType() returns 2.
        request.setHeader("X-ISGOOGLEPLAY",
                Platform.getStoreType() == 2 ? "TRUE" : "FALSE");
        // ゲームトークン
        request.setHeader("X-GAME-TOKEN", ServerProtocol.getToken());
        request.setHeader("X-PROMPT-CHANNEL-ID", ServerProtocol.getNonce());
        // IMEI
        request.setHeader("X-IMEI", System.getProperty("asobimo.user.imeisum"));
    }

    static byte[] xorBytes(byte[] dest, byte[] src, byte[] key) {
        if (dest == null) {
            // Writing in place is allowed when dest is src; a null dest gets a new array of the
            // source length.
            dest = new byte[src.length];
        }
        for (int i = 0; i < src.length; i++) {
            // The key repeats: with a 3-byte key, byte 4 uses key[1], since 4 % 3 is 1.
            dest[i] = (byte) (src[i] ^ key[i
                    % key.length]);
        }
        return dest;
    }

    public static int getMiddleByte() {
        // Bits 16 to 23 of packedState; the unsigned shift keeps a negative high int from leaking
        // into the result.
        return (int) (packedState >>> 16 & 0xffL);
    }

    public static String readString(DataInput input) {
        try {
            // The length is an unsigned short, so 0 to 65535 bytes; 0 yields an empty string.
            int length = input.readUnsignedShort();
            byte[] bytes = new byte[length];
            input.readFully(bytes);
            return new String(bytes, AssetReader.encoding);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static void writeRecordShifted(ChunkWriter writer, ItemStack item, int value) {
        if (item == null) {
            writer.writeLong(0L);
            writer.writeInt(0);
            writer.writeByte(0);
            writer.writeByte(0);
        } else {
            writer.writeLong(item.uid);
            writer.writeInt(item.def.id);
            // The count byte carries item count plus value; e.g. count 3 and value 2 write 5 then
            // 2.
            writer.writeByte(item.getCount() + value);
            writer.writeByte(value);
        }
    }

    public static int getHighInt() {
        // Bits 32 to 63 of packedState.
        return (int) (packedState >>> 32);
    }

    public static byte[] readByteArray(DataInput input) throws IOException {
        // The length is a signed int prefix; readBytes rejects negative values.
        return readBytes(input, input.readInt());
    }

    // 길이만큼 읽는다. 실제로 도착한 데이터만큼만 버퍼를 키운다.
    private static byte[] readBytes(DataInput input, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length:" + length);
        }
        // At most 8192 bytes are allocated before any data arrives, so a large declared length
        // does not reserve its full size up front.
        byte[] buf = new byte[Math.min(length, 8192)];
        if (buf.length == length) {
            input.readFully(buf);
            return buf;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        // Reads in buffer-sized pieces; e.g. length 20000 reads 8192, 8192, then 3616 bytes into
        // the output stream.
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(buf.length, remaining);
            input.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static byte[] readOptionalBytes(DataInput input)
            throws IOException {
        int compression = input.readInt();
        // Only the value 0 is accepted; any other value fails before the length is read.
        if (compression != 0) {
            throw new IOException("compressBin is unsuported");
        }
        int length = input.readInt();
        // A length of 0 returns null rather than an empty array.
        return (length == 0) ? null : readBytes(input, length);
    }

    /**
     * Reads the signed result byte that follows a chunk id; 0 means success.
     */
    public static int readErrorCode(DataInput input) {
        return readSignedByte(input);
    }

    public static int readSignedByte(DataInput input) {
        try {
            // Signed read, so values are -128 to 127.
            return input.readByte();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // 검사 예외를 선언하지 않고 그대로 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so a checked exception is rethrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees that control ends there.
        throw (T) thrown;
    }
}
