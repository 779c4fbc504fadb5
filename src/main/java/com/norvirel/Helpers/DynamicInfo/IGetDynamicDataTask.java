package com.norvirel.Helpers.DynamicInfo;

import com.norvirel.Helpers.DynamicInfo.Models.DynamicInfo;

/**
 * Implemented by the caller of GetDynamicDataTask.GetDynamicInfo.
 */
public interface IGetDynamicDataTask {
    // Called on the main thread; null when offline or the request failed.
    void DynamicDataReceived(DynamicInfo dynamicInfo);
}
