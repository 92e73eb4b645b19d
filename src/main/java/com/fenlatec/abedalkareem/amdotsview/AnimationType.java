/*
 * Names three animation kinds: jumping, scaling and shaking.
 */
package com.fenlatec.abedalkareem.amdotsview;

public enum AnimationType {
    JUMP,SCALE,SHAKE
}
