/*
 * Sets three mode fields of TriwixEcgModeSettings and checks that each getter returns what its
 * setter stored after all three have been set.
 */
package ru.caltano.psmobile.BTDevices.ECG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TriwixEcgModeSettingsTest {

    @Test
    public void modeFieldsReadBackAsTheyWereSet() {
        TriwixEcgModeSettings settings = new TriwixEcgModeSettings();
        settings.setRheoModulationFrequency(TriwixRheoModulationFrequency.f64kHz);
        settings.setPacemakerChannel(TriwixPacemakerChannel.Channel_2);
        settings.setPacemakerDetection(true);

        assertEquals(TriwixRheoModulationFrequency.f64kHz, settings.getRheoModulationFrequency());
        assertEquals(TriwixPacemakerChannel.Channel_2, settings.getPacemakerChannel());
        assertTrue(settings.getPacemakerDetection());
    }
}
