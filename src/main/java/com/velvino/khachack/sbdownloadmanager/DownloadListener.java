package com.velvino.khachack.sbdownloadmanager;

import com.velvino.khachack.sbdownloadmanager.vo.ProgressVO;
import com.velvino.khachack.sbdownloadmanager.vo.ResultVO;

/**
 * Receives the outcome of a request placed through DownLoadManager or a helper.
 */
public interface DownloadListener {

	public void onResult(ResultVO result);

	public void onError(Object error);

	public void onProgress(ProgressVO progress);

	public void onSuccess(int requestCode, Object data, DownloadListener listner);

	public void onError(int requestCode, String errorMessage);

	public void showProgress(boolean showHide);
}
