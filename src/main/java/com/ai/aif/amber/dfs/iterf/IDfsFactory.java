package com.ai.aif.amber.dfs.iterf;

import com.ai.aif.amber.exception.AmberException;

/**
 * 文件服务接口定义
 */
public interface IDfsFactory {
	/**
	 * 上传客户端文件
	 */
	public String doUpload(String localPath, String fileName) throws AmberException;
	/**
	 * 上传客户端文件，并指定扩展名和所属的组
	 */
	public String doUpload(String localPath, String fileName, String extName, String dfsGroupName) throws AmberException;
	/**
	 * 下载dfs对应文件内容, 返回内容
	 */
	public byte[] doDownload(String dfsFilePath, String tagName, String encoding) throws AmberException;
}
