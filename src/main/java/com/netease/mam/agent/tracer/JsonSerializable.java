package com.netease.mam.agent.tracer;

import org.json.JSONObject;

/**
 * Json序列化接口
 * 
 */
public interface JsonSerializable {

    /**
     * 返回json格式的数据结构
     * 
     * @return {@link org.json.JSONObject}
     */
    public JSONObject toJSONObject();

}
