// Stand-in for the maker's dialog library (com.norrifen.smartalert), which no registry serves.
package com.norrifen.smartalert

/** Kinds of dialog: Progress shows a progress bar, Warning and Error colour the title. */
enum class SmartAlertType {
    CustomImage, Progress, Warning, Error
}
