/*
 * Checks that the REST parsers turn the server's JSON envelope into transfer objects. Each test
 * passes a literal response string to a static parse method and asserts on the object that comes
 * back, and one test reads nothing but the envelope's success flag. The last test covers the two
 * places where the app reads or writes text the way the server does: a timestamp that carries an
 * offset, and a playback URL whose offset parameter is rewritten while the default locale writes
 * non-ASCII digits.
 */
package com.tellelin.android.network.rest.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.ConnectionStatus;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.PlayBackUrlTO;
import com.tellelin.android.data.ScenarioTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.data.enums.OutputType;
import com.tellelin.android.util.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The parsers on the server's JSON: the envelope {"success","message","data"}.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void cameraFromTheEnvelopeCanTravelInAnIntent() throws Exception {
        // The camera sits under "data"; the output type and connection status arrive as strings
        // and must come back as enum constants.
        CameraTO camera = CameraWSParsers.parseGetCameraResponse("{\"success\":true,\"message\":null,\"data\":"
                + "{\"cameraId\":7,\"name\":\"Hall\",\"applications\":[\"HEATMAP\"],\"groupIds\":[3],"
                + "\"ptzCompatible\":true,\"cameraAdvanced\":{\"output\":1,\"outputType\":\"PULSE_OPEN\"},"
                + "\"status\":{\"connectionStatus\":\"CONNECTED\"}}}");
        assertEquals(7, camera.getCameraId());
        assertEquals(Arrays.asList("HEATMAP"), camera.getApplications());
        assertEquals(OutputType.PULSE_OPEN, camera.getCameraAdvanced().getOutputType());
        assertEquals(ConnectionStatus.CONNECTED, camera.getStatus().getConnectionStatus());
        // writeObject throws if the camera, or any object it reaches such as its advanced settings
        // or status, is not Serializable. That is what would stop it from travelling as an intent
        // extra.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(camera);
    }

    @Test
    public void groupsTreeIsSortedByNameWithLevelsFromTheFirstRoot() {
        // The root (1) has children "b" (3) and "A" (2), and "A" has one child "a1" (4). "b" comes
        // first in the JSON.
        List<OrganizationGroupTreeTO> tree = CustomerWSParsers.parseGetOrganizationGroupsTreeTOResponse(
                "{\"success\":true,\"data\":[{\"organizationId\":1,\"name\":\"root\",\"children\":["
                        + "{\"organizationId\":3,\"name\":\"b\"},{\"organizationId\":2,\"name\":\"A\",\"children\":["
                        + "{\"organizationId\":4,\"name\":\"a1\"}]}]}]}");
        List<OrganizationGroupTreeTO> children = tree.get(0).getChildren();
        // "A" comes before "b" only because the parser sorts the children by name; the JSON order
        // is the other way round.
        assertEquals("A", children.get(0).getName());
        assertEquals("b", children.get(1).getName());
        // Levels count from the first root: root is 0, "A" is 1, so its child "a1" is 2.
        assertEquals(2, children.get(0).getChildren().get(0).getTreeLvl());
    }

    @Test
    public void errorBodiesAreReadAsFailures() {
        // A false success flag gives false whatever the message says, and a true flag with no data
        // gives true.
        assertFalse(CameraWSParsers.parseActivateOutputResponse("{\"success\":false,\"message\":\"busy\"}"));
        assertTrue(CameraWSParsers.parseActivateOutputResponse("{\"success\":true}"));
        // An empty data array comes back as null rather than as an empty list.
        assertNull(CameraWSParsers.parseGetTimelineResponse("{\"success\":true,\"data\":[]}"));
    }

    @Test
    public void plainPayloadsAreReadFromTheirEnvelope() {
        // The data can be a bare string, which is returned as it stands.
        assertEquals("http://localhost:8554/audio",
                CameraWSParsers.parseGetAudioOutputURLResponse("{\"success\":true,\"data\":\"http://localhost:8554/audio\"}"));
        assertEquals(Arrays.asList(3600L, 86400L), HeatmapWSParsers.parseHeatmapIntervalsTOResponse(
                "{\"success\":true,\"data\":{\"intervalsInSeconds\":[3600,86400]}}").getIntervalsInSeconds());
        assertEquals(5, PeopleCounterWSParsers.parsePeopleCounterHistoryResponse(
                "{\"success\":true,\"data\":{\"in\":5,\"out\":2}}").getIn());
        ScenarioTO scenario = ScenarioWSParsers.parseScenarioTOResponse(
                "{\"success\":true,\"data\":{\"scenarioId\":9,\"name\":\"Night\",\"active\":true}}");
        assertEquals(9, scenario.getScenarioId());
        assertTrue(scenario.isActive());
    }

    @Test
    public void recordChunksReadEpochMillisecondDates() {
        PlayBackChunkTO chunk = RecordWSParsers.parseGetPlayBackRecordChunksResponse("{\"success\":true,\"data\":"
                + "{\"recordId\":5,\"beginDate\":1000,\"playBackChunks\":[{\"beginDate\":1000,\"endDate\":61000,"
                + "\"urlType\":\"RTSP\",\"seekable\":true}]}}").getPlayBackChunks().get(0);
        // Dates are epoch milliseconds: the endDate 61000 is read as exactly 61000 ms.
        assertEquals(61000, chunk.getEndDate().getTime());
        assertEquals(CameraURLType.RTSP, chunk.getUrlType());
    }

    @Test
    public void timesAndOffsetsAreReadAndWrittenAsTheServerWrites() {
        // The string carries its own UTC offset, so the result is the instant that offset names,
        // whatever the device's time zone.
        assertEquals(1767341045000L, DateHelper.dateWSStringToDate("2026-01-02T03:04:05-05:00").getTime());
        Locale locale = Locale.getDefault();
        // Under this locale, default-locale number formatting writes Persian digits, which a
        // server could not read in a URL.
        Locale.setDefault(Locale.forLanguageTag("fa-IR"));
        try {
            PlayBackUrlTO url = new PlayBackUrlTO();
            url.setUrl("rtsp://camera/record/5?offset=0");
            url.setOffsetMs(1500);
            // Setting the offset replaces the existing offset=0 parameter instead of appending a
            // second one, and writes 1500 in ASCII digits.
            assertEquals("rtsp://camera/record/5?offset=1500", url.getUrl());
        } finally {
            // The default locale is restored even when the assertion fails, so later tests do not
            // run under the Persian locale.
            Locale.setDefault(locale);
        }
    }
}
