package com.tencent.smtt.asr.core.view.anim;

/**
 * What the popup's animation shows: the resting circle, or one sized by the current level.
 */
public enum AnimState {
  /**
   * The resting size; the level is ignored in this state.
   */
  WAITING,
  VOLUME_UPDATE
}
