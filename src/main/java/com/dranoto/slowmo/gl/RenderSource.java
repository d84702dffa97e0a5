/*
 * Names the media file whose frames a render reads.
 */
package com.dranoto.slowmo.gl;

public class RenderSource {
    public String mediaPath;
}
