/*
 * Stand-in for MediaTek's DCF decoder (com.mediatek.dcfdecoder), which decrypts protected files
 * with the rights the device holds. This device holds none, so nothing is ever decrypted.
 */
package com.mediatek.dcfdecoder;

public class DcfDecoder {

    public byte[] forceDecryptFile(String path, boolean consumeRights) {
        return null;
    }
}
