package app.drm.playready;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.CryptoConfig;

import java.nio.ByteBuffer;

/**
 * Adapts the PlayReady crypto proxy to CryptoConfig. The proxy is bound to the given session id
 * under the PlayReady scheme UUID.
 */
public class PlayReadyCryptoSession implements CryptoConfig {
    private final PlayReadyCryptoProxy session;

    PlayReadyCryptoSession(byte[] sessionId) throws ReflectiveOperationException {
        session = new PlayReadyCryptoProxy(C.PLAYREADY_UUID, sessionId);
    }

    public void close() {
        session.release();
    }

    public void decrypt(byte[] key, byte[] iv, int[] bytesOfClearData, int[] bytesOfEncryptedData, int numSubSamples, ByteBuffer encryptedData, int encryptedDataOffset, ByteBuffer output, int outputOffset) {
        session.decrypt(key, iv, bytesOfClearData, bytesOfEncryptedData, numSubSamples, encryptedData, encryptedDataOffset, output, outputOffset);
    }
}
