/*
 * Defines two codec selection modes, texture and buffer, each holding a numeric code and a label
 * that toString returns.
 */
package com.dranoto.dsg.codec;

public interface CodecSelection {

	public enum CodecSelectionMode {
		
		MV_CODEC_SELECTION_TEXTURE ( 0, "MV_CODEC_SELECTION_TEXTURE" ),
		MV_CODEC_SELECTION_BUFFER ( 1, "MV_CODEC_SELECTION_BUFFER" );

		private CodecSelectionMode(int code, String label) {
			this.code = code;
			this.label = label;
		}

		private int code;
		private String label;

		@Override
		public String toString() {
			return this.label;
		}
	};
	
}
