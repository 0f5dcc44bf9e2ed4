/*
 * Enumerates keys for values kept in app preferences, such as sound toggles, user id and
 * notification times.
 */
package app.config;

public enum PrefKey {
	SE_ENABLE,
	BGM_ENABLE,
	GAME_USER_ID,
	REWARD_QUERY, BOUGHT_BUT_NOT_NOTIFY_LIST, NOFITIED_BUT_NOT_CONSUME_LIST,
	IS_FIRST_LAUNCH, ZIP_DL_VERSION, ZIP_DL_FILE, LAST_ACCESS_URL,
	/* クランコンフリクト通知時間 */
	CLACON_NOTIFY_AT,
	/* コンフリクト通知時間 */
	RAID_NOTIFY_AT
}
