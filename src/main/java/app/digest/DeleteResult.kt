package app.digest

/**
 * The end of a delete, in the order that DeleteReport.showDeleteStats takes it: the group deleted from (null
 * for all groups), the marked images tried, the images deleted and the bytes freed. error is set when the
 * delete failed as a whole.
 */
class DeleteResult(
    val group: ImageGroup?,
    val triedCount: Int,
    val deletedCount: Int,
    val deletedBytes: Long,
    val error: Throwable? = null
)
