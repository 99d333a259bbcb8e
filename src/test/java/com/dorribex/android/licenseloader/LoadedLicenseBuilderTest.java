package com.dorribex.android.licenseloader;

import static org.junit.Assert.assertEquals;

import com.dorribex.android.common.Optional;

import org.junit.Test;

public class LoadedLicenseBuilderTest {

    @Test
    public void buildsWhatWasGivenAndNothingElse() {
        LicenseLoader.LoadedLicense.Builder builder = new LicenseLoader.LoadedLicense.Builder();
        LicenseLoader.LoadedLicense first = builder.withDescription("library").build();
        assertEquals(Optional.of("library"), first.description);
        assertEquals(Optional.empty(), first.license);

        LicenseLoader.LoadedLicense second = builder.withLicense("MIT").build();
        assertEquals(Optional.of("library"), second.description);
        assertEquals(Optional.of("MIT"), second.license);
        assertEquals(Optional.empty(), first.license);
    }
}
