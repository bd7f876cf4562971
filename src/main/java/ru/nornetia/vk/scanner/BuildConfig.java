package ru.nornetia.vk.scanner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean QA_DEMO = false;
  public static final String APPLICATION_ID = "ru.sampleclinic.mirvracha.secure";
  public static final String BUILD_TYPE = "secure";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "0.1.15-защищённый";
}
