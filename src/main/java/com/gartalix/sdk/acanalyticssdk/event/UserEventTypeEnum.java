/*
 * Lists the user event types, each with a numeric code and a label, plus an English name for the
 * two micro-app error types. Callers resolve a type either from its code with getEVentEnum or from
 * its English name with getEVentByEn. Both scan values() in declaration order and return null when
 * nothing matches. Codes fall into three groups: 1 to 25, 1000 to 1014 and 2001 to 2003.
 */
package com.gartalix.sdk.acanalyticssdk.event;

public enum UserEventTypeEnum {


	// 启动App
	START_APP(1, "enum.90000.000070"),
	// 登陆页面
	LOGIN_PAGE(2, "enum.90000.000071"),
	// 登陆成功
	LOGIN_SUCCESS(3, "enum.90000.000072"),
	// 登陆失败
	LOGIN_FAIL(4, "enum.90000.000073"),

	//注册页面
	REGISTER_PAGE(5, "enum.90000.000074"),
	//点击注册
	REGISTER(6, "enum.90000.000075"),
	//点击注册短信验证码
	REGISTER_IDENTIFY_CODE(7, "enum.90000.000076"),
	//注册成功
	REGISTER_SUCCESS(8, "enum.90000.000077"),
	//注册失败
	REGISTER_FAIL(9, "enum.90000.000078"),

	// 搜索服务
	SEARCH_SERVICE(10, "enum.90000.000079"),
	// 查询成功
	SEARCH_SUCCESS(11, "enum.90000.000080"),

	// 发起服务
	START_SERVICE(12, "enum.90000.000081"),

	// 签到
	// 开始签到
	START_SIGN_IN(13, "enum.90000.000082"),
	// 签到成功
	SIGN_IN_SUCCESS(14, "enum.90000.000083"),
	// 签到失败
	SIGN_IN_FAIL(15, "enum.90000.000084"),

	// 邀请好友点击
	INVITE_FRIENDS(16, "enum.90000.000085"),
	// 邀请好友成功
	INVITE_FRIENDS_SUCCESS(17, "enum.90000.000086"),
	// 邀请好友失败
	INVITTE_FRIENDS_FAIL(18, "enum.90000.000087"),

	// 个人动态页面点击发布按钮
	SNAPSHOT_CLICK_PUBLISH(19, "enum.90000.000088"),
	// 动态内容发布成功
	SNAPSHOT_PUBLISH_SUCCESS(20, "enum.90000.000089"),

	//点击评论框
	CLICK_COMMENT_FRAME(21, "enum.90000.000090"),

	//点击举报
	CLICK_REPORT(22, "enum.90000.000091"),

	//通讯薄页面点击发送短信
	ADDRESS_BOOK_SEND_MESSAGE(23, "enum.90000.000092"),

	// 微应用数据
	
	// 微应用网络请求错误
	MICRO_APP_NET_WORK_ERROR_EVENT(24, "微应用网络错误", "microAppNetworkErrorEvent"),
	// 微应用程序错误
	MICRO_APP_PROGRAM_ERROR_EVENT(25, "微应用程序错误", "microAppProgramErrorEvent"),

	
	// 服务端 数据
	// 文章访问
	SERVER_ARTICLE_ACCESS(1000, "enum.90000.000093"),
	// 文章点赞
	SERVER_ARTICLE_PRAISE(1001, "enum.90000.000094"),
	// 文章取消点赞
	SERVER_ARTICLE_CANCEL_PRAISE(1002, "enum.90000.000095"),
	// 文章收藏
	SERVER_ARTICLE_FAVORITE(1003, "enum.90000.000096"),
	// 文章取消收藏
	SERVER_ARTICLE_CANCEL_FAVORITE(1004, "enum.90000.000097"),
	// 文章评论
	SERVER_ARTICLE_COMMENT(1005, "enum.90000.000098"),
	// 举报
	SERVER_REPORT(1006, "enum.90000.000099"),
	// 创建行程成功
	SERVER_CREATE_SCHEDULE_SUCCESS(1007, "enum.90000.000100"),
	// 身份证认证成功
	SERVER_IDCARD_AUTH_SUCCESS(1008, "enum.90000.000101"),
	// 身份证认证失败
	SERVER_IDCARD_AUTH_FAIL(1009, "enum.90000.000102"),
	// 人脸识别成功
	SERVER_FACE_AUTH_SUCCESS(1010, "enum.90000.000103"),
	// 人脸识别失败
	SERVER_FACE_AUTH_FAIL(1011, "enum.90000.000104"),
	// 用户企业认证 提交
	SERVER_ENTERPRISE_AUTH_COMMIT(1012, "enum.90000.000105"),
	// 银行卡认证成功
	SERVER_BANK_AUTH_SUCCESS(1013, "enum.90000.000106"),
	// 银行卡认证失败
	SERVER_BANK_AUTH_FAIL(1014, "enum.90000.000107"),

	
	// app data eventType
	// 用户进入App
	APP_USER_STAY_ENTER(2001, "进入"),
	// 用户停留App 心跳
	APP_USER_STAY_HEARTBEAT(2002, "心跳"),
	// 用户离开
	APP_USER_STAY_LEAVE(2003, "离开");
	
	/**
	 * The codes are distinct as declared, so a code lookup finds at most one constant; calls to
	 * setCode can change that.
	 */
	private int code;

    private String nameCn;
    
    /**
     * Set only by the three-argument constructor and null for all other constants.
     */
    private String nameEn;

    /**
     * Constants built here keep nameEn null, so getEVentByEn never returns them.
     */
    UserEventTypeEnum(int type, String nameCn) {
        this.code = type;
        this.nameCn = nameCn;
    }

    UserEventTypeEnum(int type, String nameCn, String nameEn) {
        this.code = type;
        this.nameCn = nameCn;
        this.nameEn = nameEn;
    }

    /**
     * A linear scan. For example, 1003 gives SERVER_ARTICLE_FAVORITE, while 26 or 1015 gives null.
     */
    public static UserEventTypeEnum getEVentEnum(int code) {
        for (UserEventTypeEnum userEventType : UserEventTypeEnum.values()) {
            if (code == userEventType.getCode()) {
                return userEventType;
            }
        }
        return null;
    }
    
    /**
     * A null argument returns null without matching anything. For example,
     * "microAppNetworkErrorEvent" gives MICRO_APP_NET_WORK_ERROR_EVENT.
     */
    public static UserEventTypeEnum getEVentByEn(String nameEn) {
    	for (UserEventTypeEnum userEventType : UserEventTypeEnum.values()) {
    		if (nameEn != null && nameEn.equals(userEventType.getNameEn())) {
    			return userEventType;
    		}
    	}
    	return null;
    }

	public int getCode() {
		return code;
	}

	/**
	 * Each enum constant is a single shared instance, so this setter changes the code for every
	 * user of the constant, and with it what getEVentEnum matches.
	 */
	public void setCode(int code) {
		this.code = code;
	}

	public String getNameCn() {
		return nameCn;
	}

	public void setNameCn(String nameCn) {
		this.nameCn = nameCn;
	}
	
	public String getNameEn() {
		return nameEn;
	}
	
	/**
	 * Likewise changes, for all callers, which constant getEVentByEn returns for a given name.
	 */
	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

}
