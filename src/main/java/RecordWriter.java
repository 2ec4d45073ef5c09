/*
 * Holds a record store with byte-array streams for record data; only the output stream is built
 * here, lazily.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordWriter {
    RecordStore recordStore;
    ByteArrayOutputStream buffer = null;
    DataOutputStream dataOut = null;
    ByteArrayInputStream inBuffer = null;
    DataInputStream dataIn = null;
    boolean dirty = false;

    public final DataOutputStream getDataOutput() {
        // Built once; later calls reuse it, so writes accumulate in buffer.
        if (this.dataOut == null) {
            this.buffer = new ByteArrayOutputStream();
            this.dataOut = new DataOutputStream(this.buffer);
        }
        return this.dataOut;
    }
}
