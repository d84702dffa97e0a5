package com.dranoto.slowmo;

import com.dranoto.slowmo.gl2.RecorderStatus;

/**
 * PROGRESS passes the output time in microseconds; ERROR passes the exception.
 */
public interface ExportListener {
	public void onExportEvent(SlowMoExporter exporter, RecorderStatus status, Object... params);
}
