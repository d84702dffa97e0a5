/*
 * Holds the settings and running counters for one video export as public mutable fields with
 * defaults, which callers read and write directly. calculateOutputVideoBitRate derives
 * videoBitRate and outputVideoBitRate from other fields, so outputWidth, outputHeight,
 * outSourceAudioBitRate and bitRateDivisor should be set before it is called. toString reports
 * only the path, size, timing, frame rate, motion and output bit rate fields.
 */
package com.dranoto.slowmo;

import android.util.Log;

import java.util.Arrays;

public class ExportParam {
	private static final String	TAG	= ExportParam.class.getName();
	public String				sourceVideoFile;														// 输入的原视频
	public String				outputVideoPath;														// 秒拍视频输出路径
	public ExportListener		processor;
	public int					outputWidth	= 320;														// 输出宽
	public int					outputHeight = 240;														// 输出高

	/**
	 * 500 * 1000 * 1000 is computed in int arithmetic; 500,000,000 fits in an int before it is
	 * widened to long.
	 */
	public long					outputMaxFileSizeBytes = 500 * 1000 * 1000;									// 秒拍视频输出最大文件大小

	public long					outputStartUs = 0;
	/**
	 * Microseconds, as the "Us" suffix and the division by 1000000 below show, so 6000000 is six
	 * seconds.
	 */
	public long					outputDurationUs = 6000000;									// 秒拍视频输出时长

	public long					outputFrameRate = 24;													// 秒拍视频输出帧率
	public float[]				motionFactors = new float[]{1.5f, 0.5f, 1.0f};											// 三个运镜系数
	public float[]				motionIntervalFactors = new float[]{2.f, 2.f, 2.f};										// 三个运镜间隔系数
	/**
	 * Stays -1 until calculateOutputVideoBitRate replaces it.
	 */
	public long					outputVideoBitRate = -1;														// 秒拍视频输出码率

	public float motionThreshold = 0.1f;

	public boolean enabled = true;
	public boolean calculateMotion = false;
	public int	videoBitRate = 16100;
	public long outSourceAudioBitRate = 128000;

	public long				bitRateDivisor = 2;
	public boolean			keepAudio = true;
	public String			titleTag = "titl";
	public String			wechatTag = "oppowechat";

	public int rotation;
	int						sampleWidth, sampleHeight;

	public long						lastUs;
	public int						frameIndex;
	public long						elapsedUs;
	public long						sourceBytes;
	public int						pointCount;
	public int						channelCount;

	public int						quality;


	public void calculateOutputVideoBitRate(){
		Log.i(TAG, String.format("::calculateOutputVideoBitRate: outSourceAudioBitRate=%d",
				outSourceAudioBitRate));
		// With the defaults this is 128000 / 2 / 2 = 32000; integer division truncates, and a
		// bitRateDivisor of 0 throws ArithmeticException.
		this.videoBitRate = (int) (outSourceAudioBitRate / this.bitRateDivisor / 2);
		if (this.calculateMotion) {
			long videoBytes = this.videoBitRate * this.outputDurationUs / 1000000 / 8;
		}

		// Eight per output pixel, computed in int, so the default 320 x 240 gives 614400.
		this.outputVideoBitRate = this.outputWidth*this.outputHeight*8;
		Log.i(TAG, String.format("::calculateOutputVideoBitRate: inOutputVideoBitRate=%d",
				this.outputVideoBitRate));
	}

	@Override
	public String toString() {
		return "SimpleExportParam [inSourceVideoFile=" + sourceVideoFile + ", inOutputVideoPath="
				+ outputVideoPath + ", inOutputWidth=" + outputWidth + ", inOutputHeight="
				+ outputHeight + ", inOutputMaxFileSizeBytes=" + outputMaxFileSizeBytes
				+ ", inOutputStartUs=" + outputStartUs + ", inOutputDurationUs=" + outputDurationUs
				+ ", inOutputFrameRate=" + outputFrameRate + ", inOutputMotionFactor="
				+ Arrays.toString(motionFactors) + ", inOutputMotionIntervalFactor="
				+ Arrays.toString(motionIntervalFactors) + ", inOutputVideoBitRate="
				+ outputVideoBitRate + "]";
	}
}
