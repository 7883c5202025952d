/*
 * Callback contract for asynchronous actions: a success or a failure for each operation tag, with
 * four numeric error codes.
 */
package com.bravario.car.model.action.listener;

/**
 * Description: 执行Action的listener,由Proxy对外提供<br/>
 **/

public interface ActionListener {
  
  int ERR_PARAM = 1; 
  int ERR_NETWORK = 2; 
  int ERR_TIMEOUT = 3; 
  int ERR_FAIL = 4;

  void onSuccess(String operation); 
  void onFailure(String operation, int errCode, String reason);
}
