/*
 * Names the server pages the client requests, each carrying a relative path that
 * WebUtils.buildPageUrl appends to EnvConfig.baseUrl.
 */
package app.config;

public enum PageUrl {
    INIT_URL("top/TopPage"),
	/**
	 * 　通知すべき報酬（アイテム、ポイント）のリストを取得する
	 */
	RewardNotificationPage("system/RewardNotificationPage"),

	/**
	 * 　領収証データページ
	 */
	PurchaseFinishedPage("item/AndroidVerificationPurchaseDataPage"),
	/**
	 * GCM登録に成功したDEVICETOKENをフロントに登録する
	 *
	 */
	PushNotificationRegisterPage("system/GcmDeviceRegisterPage"),

	CheckAdditionalImageFilePage("system/CheckAdditionalImageFile2Page"),
	/**
	 * クランコンフリクト通知ページ
	 */
	ClanConflictNotificationCheckPage("system/ClanConflictNotificationCheckPage"),
	/**
	 * イベント通知ポーリングページ
	 */
	EventNotificationCheckPage("system/EventNotificationCheckPage"),

	ReceptionPage("system/ReceptionPage"),
	/**
	 * シーン変更（サーバー側ではある程度保存も行う）
	 */
	InterruptionSave("game:SCENE_CHANGE_INTERRUPTION_SAVE")
	;

	/**
	 * Has no leading slash; buildPageUrl joins it straight onto baseUrl, so any separator has to
	 * come from the base.
	 */
	public final String path;

	private PageUrl(String path) {
		this.path = path;
	}
}
