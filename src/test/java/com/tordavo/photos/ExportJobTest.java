package com.tordavo.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExportJobTest {
    @Test
    public void partsSurviveSerializeAndParse() {
        ExportJob job = new ExportJob();
        job.mode = "zip";
        job.cursor = 7;
        for (int i = 0; i < 2; i++) {
            ExportPart part = new ExportPart();
            part.fileName = "Photos|part" + (i + 1) + ".zip";
            part.uri = "content://media/external/downloads/" + (i + 10);
            part.index = i * 4;
            part.doneAtStart = i * 4;
            part.exportedAtStart = i * 3;
            part.skippedAtStart = i;
            part.failedAtStart = 0;
            part.bytesAtStart = i * 1000L;
            part.writtenAtStart = i * 900L;
            part.finished = i == 0;
            job.parts.add(part);
        }
        ExportJob back = ExportJob.parse(job.serialize());
        assertTrue(back.isZipMode());
        assertEquals(7, back.cursor);
        assertEquals(2, back.parts.size());
        ExportPart second = back.parts.get(1);
        assertEquals("Photos|part2.zip", second.fileName);
        assertEquals("content://media/external/downloads/11", second.uri);
        assertEquals(4, second.index);
        assertEquals(4, second.doneAtStart);
        assertEquals(3, second.exportedAtStart);
        assertEquals(1, second.skippedAtStart);
        assertEquals(1000L, second.bytesAtStart);
        assertEquals(900L, second.writtenAtStart);
        assertFalse(second.finished);
        assertTrue(back.parts.get(0).finished);
    }
}
