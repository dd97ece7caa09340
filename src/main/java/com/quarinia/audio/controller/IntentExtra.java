/*
 * Names the Intent extras passed between screens. Each constant carries a distinct string key
 * under the com.quarinia.audio prefix, and callers use getValue() as the extra name both when they
 * put a value and when they read it back.
 */
package com.quarinia.audio.controller;

public enum IntentExtra
{
  ACCOUNT_TYPE("com.quarinia.audio.account_type"),
  ID("com.quarinia.audio.id"),
  FIRST_NAME("com.quarinia.audio.firstname"),
  LAST_NAME("com.quarinia.audio.lastname"),
  EMAIL("com.quarinia.audio.email"),
  LOGGED_IN("com.quarinia.audio.loggedin"),
  OLD_PASSWORD("com.quarinia.audio.oldpassword"),
  PASSWORD("com.quarinia.audio.password"),
  FIRST_TIME_LOGIN("com.quarinia.audio.firsttimelogin"),
  ENABLE_BACKUP("com.quarinia.audio.enablebackup"),
  ENABLE_SHARING("com.quarinia.audio.enablesharing"),
  USER_ID("com.quarinia.audio.userid"),
  BIRTH_DATE("com.quarinia.audio.birth_date"),
  USER_PRESET_DB_ID("com.quarinia.audio.userpresetdbid"),
  DISCOVER_PRESET_DB_ID("com.quarinia.audio.discoverpresetdbid"),
  USER_PRESET_IDS("com.quarinia.audio.userpresetids"),
  DISCOVER_PRESET_ID("com.quarinia.audio.discoverpresetid"),
  DISCOVER_PRESET_IDS("com.quarinia.audio.discoverpresetids"),
  IS_SERVER_PRESET("com.quarinia.audio.isserverpreset"),
  PRESET_NAME("com.quarinia.audio.presetname"),
  PAGE_OFFSET("com.quarinia.audio.pageoffset"),
  PAGE_LIMIT("com.quarinia.audio.pagelimit"),
  PRESET_CATEGORY("com.quarinia.audio.presetcategory"),
  PRESET_SEARCH("com.quarinia.audio.presetsearch"),
  PRESET_CUSTOM("com.quarinia.audio.presetcustom"),
  LAST_MODIFIED_DATE_ORDER("com.quarinia.audio.lastmodifieddateorder"),
  PRESET_DEFAULT("com.quarinia.audio.presetdefault"),
  EQ_MATCH("com.quarinia.audio.eqmatch"),
  /**
   * Keys are case-sensitive, and unlike the others this key keeps a capital P.
   */
  DISCOVER_PRESET("com.quarinia.audio.discoverPreset"),
  BOOST("com.quarinia.audio.boost"),
  LOUDNESS_ENHANCER("com.quarinia.audio.loudnessenhancer"),
  HZ_ARRAY("com.quarinia.audio.hzarray"),
  Q_ARRAY("com.quarinia.audio.qarray"),
  DB_ARRAY("com.quarinia.audio.dbarray"),
  USER_PRESET("com.quarinia.audio.user_preset"),
  NAME("com.quarinia.audio.name"),
  FILTER("com.quarinia.audio.filter"),
  OFFSET("com.quarinia.audio.offset"),
  NETWORK_UNAVAILABLE_MSG("com.quarinia.audio.networkunavailablemsg"),
  SERVICE_UNAVAILABLE_MSG("com.quarinia.audio.serviceunavailablemsg"),
  TOKEN("com.quarinia.audio.token"),
  THIRD_PARTY_ID("com.quarinia.audio.third_party_id"),
  THIRD_PARTY_IMAGE_URI("com.quarinia.audio.third_party_image_uri");

  /**
   * This string, not the constant's name, is what goes into the Intent, so a writer and a reader
   * must agree on it.
   */
  private final String value;

  private IntentExtra(String value)
  {
    this.value = value;
  }

  /**
   * Use this rather than name(): for ID, name() gives "ID" while the key is
   * "com.quarinia.audio.id".
   */
  public String getValue()
  {
    return this.value;
  }
}
