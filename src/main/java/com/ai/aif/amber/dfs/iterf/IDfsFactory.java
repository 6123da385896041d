package com.ai.aif.amber.dfs.iterf;

import com.ai.aif.amber.exception.AmberException;

/**
 * 文件服务接口定义
 */
public interface IDfsFactory {
	/**
	 * 上传客户端文件
	 */
	public String doUpload(String content, String fileName) throws AmberException;
	/**
	 * 上传客户端文件，并指定加密方式和密钥
	 */
	public String doUpload(String content, String fileName, String encryptType, String encryptKey) throws AmberException;
	/**
	 * 下载dfs对应文件内容, 返回内容
	 */
	public byte[] doDownload(String dfsId, String encryptType, String encryptKey) throws AmberException;
}
