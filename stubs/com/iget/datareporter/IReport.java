// Replacement for DataReporter's upload callback (DataReporter is served by no registry we reach).
package com.iget.datareporter;

public interface IReport {
    /** Uploads a batch; the receiver answers with uploadSucess(key) or uploadFailed(key). */
    void upload(long key, byte[][] data);
}
