// Stand-in for the host browser core's GUIDFactory, which is not part of this component.
package com.tencent.tbs.common.baseinfo;

import java.util.UUID;

/**
 * This device's GUID: a random 32-hex-digit id, made once and kept for the process.
 */
public class GUIDFactory {
  private static final GUIDFactory instance = new GUIDFactory();
  private final String guid = UUID.randomUUID().toString().replace("-", "");

  public static GUIDFactory getInstance() {
    return instance;
  }

  public String getStrGuid() {
    return guid;
  }
}
