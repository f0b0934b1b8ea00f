package ru.pelrotix.TrainingNote;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.pelrotix.TrainingNote";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 96;
  public static final String VERSION_NAME = "2.04.096";
  public static final String CAMPAIGN_URL = "https://play.google.com/store/apps/details?id=ru.pelrotix.TrainingNote&referrer=utm_source%3Dforum4pda%26utm_medium%3Dpost";
}
