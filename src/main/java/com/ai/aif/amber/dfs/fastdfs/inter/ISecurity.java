package com.ai.aif.amber.dfs.fastdfs.inter;

import com.ai.aif.amber.exception.AmberException;

/**
 * 加密/解密接口
 */
public interface ISecurity {
	/**
	 * 数据加密
	 */
	public byte[] encrypt(byte[] data) throws AmberException;
	/**
	 * 数据解密
	 */
	public byte[] decrypt(byte[] data) throws AmberException;
	/**
	 * 字符串编码
	 */
	public String encode(String str) throws AmberException;
	/**
	 * 字符串解码
	 */
	public String decode(String str) throws AmberException;
}
