package com.weltaria.online;

public interface PanoCallback
{
    /**
     * 
     * @param url2k 2k的地址
     * @param url4k 4k的地址
     * @param number 当前是第几个影像
     */
    public abstract void success(String url2k, String url4k, int number);

    /**
     * 失败的
     * @param number 当前是第几个影像
     */
    public abstract void failed(int number);

    /**
     * 所有的均全景完成
     */
    public abstract void allFinish();
}
