// Replacement for DataReporter (served by no registry we reach): pushed items are kept in a file
// under the given folder; after start() and on each reaWaken() a background thread hands batches of
// pending items to IReport.upload. A batch answered with uploadSucess is dropped; one answered with
// uploadFailed, or not answered within the retry interval, is tried again after that interval.
package com.iget.datareporter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class DataReporter {
    private final File file;
    private final IReport report;
    private final List<Long> times = new ArrayList<>();
    private final List<byte[]> items = new ArrayList<>();
    private long expiredTimeSeconds = 30L * 24 * 60 * 60;
    private int reportCount = 50;
    private long reportingIntervalMillis = 1000;
    private int fileMaxSize = 1024 * 1024;
    private long retryIntervalSeconds = 3;
    private Thread worker;
    private boolean awake;
    private long batchKey;
    private Boolean batchUploaded;

    private DataReporter(File file, IReport report) {
        this.file = file;
        this.report = report;
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split(" ", 2);
                    times.add(Long.parseLong(parts[0]));
                    items.add(Base64.getDecoder().decode(parts[1]));
                }
            }
        } catch (IOException | RuntimeException e) {
            times.clear();
            items.clear();
        }
    }

    public static DataReporter makeDataReporter(String identity, String dir, String key, IReport report) {
        return new DataReporter(new File(dir, identity + ".queue"), report);
    }

    public synchronized void setExpiredTime(long seconds) {
        expiredTimeSeconds = seconds;
    }

    public synchronized void setReportCount(int count) {
        reportCount = count;
    }

    public synchronized void setReportingInterval(long millis) {
        reportingIntervalMillis = millis;
    }

    public synchronized void setFileMaxSize(int bytes) {
        fileMaxSize = bytes;
    }

    public synchronized void setRetryInterval(long seconds) {
        retryIntervalSeconds = seconds;
    }

    public synchronized void start() {
        if (worker == null) {
            worker = new Thread(this::run, "DataReporter");
            worker.setDaemon(true);
            worker.start();
        }
    }

    public synchronized void reaWaken() {
        awake = true;
        notifyAll();
    }

    public synchronized void push(byte[] data) {
        times.add(System.currentTimeMillis());
        items.add(data);
        save();
    }

    public synchronized void uploadSucess(long key) {
        answer(key, true);
    }

    public synchronized void uploadFailed(long key) {
        answer(key, false);
    }

    private void answer(long key, boolean uploaded) {
        if (key == batchKey) {
            batchUploaded = uploaded;
            notifyAll();
        }
    }

    private String line(int index) {
        return times.get(index) + " " + Base64.getEncoder().encodeToString(items.get(index)) + "\n";
    }

    /** Drops the expired items and, while the file would pass its maximum size, the oldest ones. */
    private void save() {
        long oldest = System.currentTimeMillis() - expiredTimeSeconds * 1000;
        while (!times.isEmpty() && times.get(0) < oldest) {
            times.remove(0);
            items.remove(0);
        }
        StringBuilder text = new StringBuilder();
        for (int i = items.size() - 1; i >= 0; i--) {
            String line = line(i);
            if (text.length() + line.length() > fileMaxSize) {
                times.subList(0, i + 1).clear();
                items.subList(0, i + 1).clear();
                break;
            }
            text.insert(0, line);
        }
        try {
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private void sleep(long millis) throws InterruptedException {
        if (!awake) {
            wait(Math.max(millis, 1));
        }
        awake = false;
    }

    private void run() {
        try {
            while (true) {
                byte[][] batch;
                long key;
                synchronized (this) {
                    save();
                    int count = Math.min(reportCount, items.size());
                    if (count == 0) {
                        sleep(retryIntervalSeconds * 1000);
                        continue;
                    }
                    batch = items.subList(0, count).toArray(new byte[0][]);
                    key = ++batchKey;
                    batchUploaded = null;
                }
                report.upload(key, batch);
                synchronized (this) {
                    long deadline = System.currentTimeMillis() + retryIntervalSeconds * 1000;
                    while (batchUploaded == null && System.currentTimeMillis() < deadline) {
                        wait(Math.max(deadline - System.currentTimeMillis(), 1));
                    }
                    if (Boolean.TRUE.equals(batchUploaded)) {
                        times.subList(0, batch.length).clear();
                        items.subList(0, batch.length).clear();
                        save();
                        sleep(reportingIntervalMillis);
                    } else {
                        sleep(retryIntervalSeconds * 1000);
                    }
                }
            }
        } catch (InterruptedException ignored) {
        }
    }
}
