package com.dorribex.android.licenseloader;

import android.content.Context;

import com.dorribex.android.common.Optional;

import java.util.List;

/**
 * Interface for loading licenses.
 */

public interface LicenseLoader {

  /**
   * Loads a list of {@link LicenseLoader.LoadedLicense}s.
   *
   * @param context context to load the licenses with
   * @return A list of all licenses to be shown.
   */
  List<LoadedLicense> loadLicenses(final Context context);

  /**
   * Either field may be empty. Instances come only from Builder, since the constructor is private.
   */
  class LoadedLicense {
    public final Optional<String> description;
    public final Optional<String> license;

    private LoadedLicense(final Optional<String> description, final Optional<String> license) {
      this.description = description;
      this.license = license;
    }

    public static class Builder {
      private Optional<String> mDescription = Optional.empty();
      private Optional<String> mLicense = Optional.empty();

      public Builder withDescription(final String description) {
        mDescription = Optional.of(description);
        return this;
      }

      public Builder withLicense(final String license) {
        mLicense = Optional.of(license);
        return this;
      }

      /**
       * Each call snapshots the current fields, so the builder can be reused without altering
       * licenses already built.
       */
      public LoadedLicense build() {
        return new LoadedLicense(mDescription, mLicense);
      }
    }
  }
}
