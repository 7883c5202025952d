/*
 * Holds the image URL the server returns after an image upload.
 */
package com.bravario.car.model.item.gson;

/**
 * 上传图片的结果类
 */
public class Gson_UploadResult {
    public String img_url;  // json字段:"img_url"

    @Override
    public String toString() {
        return "{ img_url:" + img_url + " }";
    }
}
