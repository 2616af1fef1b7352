/*
 * Tests FileInputSource on a temporary PCM file: open, reading in fixed-size packages up to the
 * end, and close. It also tests the error status and code for a missing file and for a read before
 * open.
 */
package com.baidu.speech.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The speech recorder's file input: an audio file read package by package. */
public class FileInputSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsFileInPackagesAndReportsItsEnd() throws Exception {
        byte[] audio = new byte[1300];
        for (int i = 0; i < audio.length; i++) {
            // Byte i holds i mod 256, so a package that is lost or out of order breaks the final
            // array comparison.
            audio[i] = (byte) i;
        }
        File file = tmp.newFile("speech.pcm");
        Files.write(file.toPath(), audio);

        FileInputSource source = new FileInputSource();
        source.mAudioFilePath = file.getPath();
        source.open();
        assertEquals(InputSource.SourceStatus.OPEN, source.mSourceStatus);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] pack;
        // 1300 bytes come back as two full 512-byte packages and a remainder of 1300 - 1024 = 276
        // bytes.
        int[] sizes = {512, 512, 276};
        for (int size : sizes) {
            pack = source.read();
            assertEquals(size, pack.length);
            read.write(pack);
        }
        // A read after the last byte returns null and sets the status to END, not ERROR.
        assertNull(source.read());
        assertEquals(InputSource.SourceStatus.END, source.mSourceStatus);
        assertArrayEquals(audio, read.toByteArray());
        source.close();
        assertEquals(InputSource.SourceStatus.CLOSED, source.mSourceStatus);
    }

    @Test
    public void missingFileAndUnopenedSourceReportErrors() {
        FileInputSource missing = new FileInputSource();
        missing.mAudioFilePath = new File(tmp.getRoot(), "none.pcm").getPath();
        missing.open();
        assertEquals(InputSource.SourceStatus.ERROR, missing.mSourceStatus);
        // open on a missing file leaves the status ERROR with error code 5.
        assertEquals(5, missing.mSourceErrorCode);

        FileInputSource unopened = new FileInputSource();
        // A read without open returns null and sets error code 9, which differs from the
        // missing-file code.
        assertNull(unopened.read());
        assertEquals(InputSource.SourceStatus.ERROR, unopened.mSourceStatus);
        assertEquals(9, unopened.mSourceErrorCode);
    }
}
