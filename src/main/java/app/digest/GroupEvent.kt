package app.digest

/** A change of a group: action 1 adds it, 2 updates it, 3 removes it. */
class GroupEvent(val group: ImageGroup, val action: Int)
