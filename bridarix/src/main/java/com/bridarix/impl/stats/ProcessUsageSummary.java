package com.bridarix.impl.stats;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resource usage of one process, accumulated from the successive {@code Status} messages of its monitor.
 * <p/>
 * Attributes read from each {@code Status} (missing or non-numeric ones are skipped):
 * {@code P-cpuUsage} (CPU percent, current), {@code Memory} (bytes in use, current) and, for archive processes,
 * {@code ArchiveWriteBytes} / {@code ArchiveReadBytes} (bytes written to / read from the archive since the
 * previous Status). {@link #toXML()} gives the summary so far, attributes of values never reported left out:
 * <pre>
 * {@code
 *   <ProcessUsage samples="3" cpu="2.50" cpuAvg="1.83" cpuMax="3.00" memory="1048576" memoryMax="2097152"
 *                 archiveWriteBytes="8192" archiveReadBytes="0"/>
 * }
 * </pre>
 */
public class ProcessUsageSummary {

    private static final Logger logger = Logger.getLogger(ProcessUsageSummary.class.getName());

    static final String TAG_NAME = "ProcessUsage";

    private final boolean isArchive;

    private long samples;

    private long cpuSamples;
    private double cpu;
    private double cpuSum;
    private double cpuMax;

    private long memorySamples;
    private long memory;
    private long memoryMax;

    private long archiveSamples;
    private long archiveWriteBytes;
    private long archiveReadBytes;

    /**
     * @param isArchive whether the process keeps an archive, which adds the archive byte counts
     */
    public ProcessUsageSummary(boolean isArchive) {
        this.isArchive = isArchive;
    }

    /**
     * Adds one {@code Status} message of the process.
     */
    public synchronized void update(Tag status) {
        samples++;
        Double value = number(status, "P-cpuUsage");
        if (value != null) {
            cpuSamples++;
            cpu = value;
            cpuSum += value;
            cpuMax = cpuSamples == 1 ? value : Math.max(cpuMax, value);
        }
        value = number(status, "Memory");
        if (value != null) {
            memorySamples++;
            memory = Math.round(value);
            memoryMax = memorySamples == 1 ? memory : Math.max(memoryMax, memory);
        }
        if (isArchive) {
            Double written = number(status, "ArchiveWriteBytes");
            Double read = number(status, "ArchiveReadBytes");
            if (written != null || read != null) {
                archiveSamples++;
                archiveWriteBytes += written == null ? 0 : Math.round(written);
                archiveReadBytes += read == null ? 0 : Math.round(read);
            }
        }
    }

    /**
     * @return the summary so far as a {@code <ProcessUsage>} element (see the class comment)
     */
    public synchronized Tag toXML() {
        Tag tag = TagFactory.createTag(TAG_NAME);
        tag.addAttribute("samples", samples);
        if (cpuSamples > 0) {
            tag.addAttribute("cpu", percent(cpu));
            tag.addAttribute("cpuAvg", percent(cpuSum / cpuSamples));
            tag.addAttribute("cpuMax", percent(cpuMax));
        }
        if (memorySamples > 0) {
            tag.addAttribute("memory", memory);
            tag.addAttribute("memoryMax", memoryMax);
        }
        if (archiveSamples > 0) {
            tag.addAttribute("archiveWriteBytes", archiveWriteBytes);
            tag.addAttribute("archiveReadBytes", archiveReadBytes);
        }
        return tag;
    }

    /**
     * One line with the same values as {@link #toXML()}.
     */
    @Override
    public synchronized String toString() {
        StringBuilder b = new StringBuilder("usage: samples=").append(samples);
        if (cpuSamples > 0) {
            b.append(" cpu=").append(percent(cpu)).append('%');
            b.append(" cpuAvg=").append(percent(cpuSum / cpuSamples)).append('%');
            b.append(" cpuMax=").append(percent(cpuMax)).append('%');
        }
        if (memorySamples > 0) {
            b.append(" memory=").append(memory);
            b.append(" memoryMax=").append(memoryMax);
        }
        if (archiveSamples > 0) {
            b.append(" archiveWriteBytes=").append(archiveWriteBytes);
            b.append(" archiveReadBytes=").append(archiveReadBytes);
        }
        return b.toString();
    }

    private static Double number(Tag status, String name) {
        String text = status.getAttribute(name, null);
        if (text == null) {
            return null;
        }
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            logger.log(Level.FINE, "Ignoring non-numeric status attribute {0}={1}", new Object[] {name, text});
            return null;
        }
    }

    private static String percent(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
