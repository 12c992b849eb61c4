package com.jalratro.econnect.util;

/**
 * 楔子接口定义
 */
public interface Wedge {
	/**
	 * 执行并返回结果
	 * 
	 * @param o 输入对象
	 * @return 结果
	 * @throws Exception 执行出错时
	 */
	public Object run(Object o) throws Exception;
}
