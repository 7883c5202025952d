/*
 * Extends the action callback with upload notices: a success that carries a URL, progress updates,
 * and the start and end of compression.
 */
package com.bravario.car.model.action.listener;

/**
 * Description: 文件上传操作的回调<br/>
 **/

public interface FileUploadListener extends ActionListener { 

  void onSuccess(String operation, String url); 
  void onProgress(int progress, String operation); 
  void onCompressing(String operation); 
  void onCompressed(String operation);
}
