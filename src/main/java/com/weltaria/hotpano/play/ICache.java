package com.weltaria.hotpano.play;

/**
 * 缓冲
 */
public interface ICache {
	
	/**
	 * 添加一个对象
	 * @param key
	 * @param value
	 */
	public void put(String key,Object value);
	/**
	 * 获得一个缓冲对象的string值
	 * @param key
	 * @return String
	 */
	public String getString(String key);
	/**
	 * 获得缓冲对象的boolean值
	 * @param key
	 * @return Boolean
	 */
	public Boolean getBoolean(String key);
	/**
	 * 获得一个缓冲对象的int值
	 * @param key
	 * @return Integer
	 */
	public Integer getInt(String key);
	/**
	 * 获得一个缓冲对象的long值
	 * @param key
	 * @return
	 */
	public Long getLong(String key);
	/**
	 * 获得一个缓冲对象的double值
	 * @param key
	 * @return
	 */
	public Double getDouble(String key);
	/**
	 * 获得一个缓冲对象的float值
	 * @param key
	 * @return
	 */
	public Float getFloat(String key);
	/**
	 * 获得缓冲对象，若不存在则返回null
	 * @param key
	 * @return
	 */
	public Object get(String key);
	/**
	 * 判断是否含有id为key的缓冲对象
	 * @param key
	 */
	public boolean contains(String key);
	/**
	 * 移除一个缓冲对象
	 * @param key
	 */
	public Object remove(String key);
	/**
	 * 清空缓冲对象
	 */
	public void flush();
	
	public int getSize();
	
	public void setSize(int size);
}
