/*
 * Takes log bytes by engine index, either raw or as named, timestamped records.
 */
package logsink;

import java.nio.ByteBuffer;

public
interface LogSink {

    void writeBuffer(int engineIndex, ByteBuffer buffer);

    void writeRecord(String engineName, ByteBuffer buffer, int engineIndex, long timestamp);
}
