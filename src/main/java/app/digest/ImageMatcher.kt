/*
 * Groups digested images into sets of duplicates. process, called concurrently by the digest jobs,
 * inserts each image's descriptors into a shared index and records the image. start then takes a
 * snapshot of the recorded images and, on a background coroutine, grows a group from each image
 * not yet placed, by walking outwards: candidates picks images found near many of the current
 * image's descriptors, and isDuplicate checks their point matches with a model estimate. Groups of
 * two or more go to the manager, every image is reported as processed, and the scan finishes on
 * the main thread. reset clears everything for the next scan.
 */
package app.digest

import android.content.Context
import app.model.digest.DescriptorList
import app.vision.index.SignPartitionedIndex
import com.valsara.picadup.application.AppPreferencesKt.getAppPreferences
import ransac.fit.Match
import ransac.fit.ModelEstimator
import ransac.fit.model.ModelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

/**
 * Finds the groups of duplicates among the digested images. While the digest jobs run, process indexes
 * each image's descriptors; start then takes the images in turn: the images that share many close
 * descriptors with one are its candidates, and a candidate is its duplicate when the matched points of the
 * two fit one affine transform. The duplicates of the duplicates join the same group.
 */
class ImageMatcher(context: Context, private val manager: ModelManager) {
    private val settings = getAppPreferences(context)
    /**
     * reset replaces the index rather than clearing it, and process reads it once into a local, so
     * each image's descriptors all go into a single index even if reset runs meanwhile.
     */
    @Volatile private var index = SignPartitionedIndex<ImageBean>()
    private val images = ArrayList<ImageBean>()
    private val handed = AtomicInteger(0)
    @Volatile private var job: Job? = null
    @Volatile private var cancelled = false

    /** Images handed to the matcher in this scan; each is reported once matched. */
    val pendingCount: Int
        get() = handed.get()

    /** Called from the digest jobs, concurrently. */
    fun process(bean: ImageBean) {
        val digest = bean.getDigest()
        val target = index
        if (digest != null) {
            // A null digest inserts nothing: the image is still recorded and counted, but it never
            // gets votes or candidates.
            for (descriptor in digest) target.insert(descriptor, bean)
        }
        synchronized(images) { images.add(bean) }
        handed.incrementAndGet()
    }

    /** Matches the images handed so far, then finishes the scan unless cancelled. */
    fun start() {
        // Any setting other than 'L' or 'H' gives 20.
        val minInliers = when (settings.dupStrength) {
            'L' -> 12
            'H' -> 30
            else -> 20
        }
        // The loop works on this copy without holding the lock; images that process adds after
        // this point are not matched in this run.
        val all = synchronized(images) { images.toTypedArray() }
        // done is used only by the coroutine below. An image placed in a group is skipped later as
        // a seed and left out of every later candidate list.
        val done = HashSet<ImageBean>()
        job = GlobalScope.launch(Dispatchers.Default) {
            for (image in all) {
                if (!isActive || cancelled) return@launch
                if (done.add(image)) {
                    val members = arrayListOf(image)
                    // members grows while it is walked, so each new duplicate is searched in turn.
                    // If A matches B and B matches C, then A, B and C share one group even when A
                    // and C do not match.
                    var next = 0
                    while (next < members.size && isActive) {
                        val current = members[next++]
                        for (candidate in candidates(current, done)) {
                            if (isDuplicate(current, candidate, minInliers)) {
                                done.add(candidate)
                                members.add(candidate)
                            }
                        }
                    }
                    // A seed with no duplicates gives no group, and a cancel during the walk drops
                    // the partial group.
                    if (members.size >= 2 && isActive && !cancelled) {
                        val group = ImageGroup()
                        // sorted() uses ImageBean's natural order, so the group receives its
                        // images in that order.
                        members.sorted().forEach { group.addImage(it) }
                        manager.newGroupT(group, group.size, true)
                    }
                }
                // This is reported for every image of the snapshot, whether it is grouped or not,
                // including images already placed by an earlier seed.
                manager.imageMatchProcessingT(image.file)
            }
            // This line is reached only when the loop ran to the end. The early return above
            // leaves the coroutine before it.
            withContext(Dispatchers.Main) {
                if (!cancelled) manager.finishScan()
            }
        }
    }

    /** The images, not yet done, that have at least MIN_VOTES descriptors close to one of image's. */
    private fun candidates(image: ImageBean, done: Set<ImageBean>): List<ImageBean> {
        val digest = image.getDigest() ?: return emptyList()
        val votes = HashMap<ImageBean, Int>()
        val found = ArrayList<ImageBean>()
        // The same budget of leaves as Match's own search: five per level of the tree.
        val tries = index.maxDepth() * 5
        for (descriptor in digest) {
            found.clear()
            index.findWithinDistance(descriptor, VOTE_RADIUS, tries, found)
            // toSet lets one descriptor vote at most once per image. With MIN_VOTES 9, another
            // image needs 9 of this image's descriptors to each find it within VOTE_RADIUS.
            for (other in found.toSet()) {
                if (other !== image && other !in done) votes[other] = (votes[other] ?: 0) + 1
            }
        }
        // The most-voted candidates come first, so they are checked and joined to the group first.
        return votes.filter { it.value >= MIN_VOTES }.entries.sortedByDescending { it.value }.map { it.key }
    }

    /** True when the matched points of the two images fit one transform with at least minInliers inliers. */
    private fun isDuplicate(first: ImageBean, second: ImageBean, minInliers: Int): Boolean {
        val digest1: DescriptorList = first.getDigest() ?: return false
        val digest2: DescriptorList = second.getDigest() ?: return false
        // When no matches come back, the pair counts as not duplicate.
        val matches = Match.factory.matchDigests(digest1, digest2) ?: return false
        val estimator = ModelEstimator(ModelConfig(INLIER_DISTANCE))
        estimator.addSamples(matches)
        return estimator.estimate(ESTIMATE_TIMEOUT_MS) && estimator.bestModel != null && estimator.minSamples >= minInliers
    }

    /**
     * Setting the flag as well as cancelling the job makes finishScan skip even if the coroutine
     * has already left the loop.
     */
    fun cancel() {
        cancelled = true
        job?.cancel()
    }

    /**
     * Unlike cancel, this leaves cancelled false so the next start can finish the scan. The fresh
     * index drops every descriptor of the previous scan.
     */
    fun reset() {
        job?.cancel()
        job = null
        cancelled = false
        index = SignPartitionedIndex()
        synchronized(images) { images.clear() }
        handed.set(0)
    }

    private companion object {
        /** Distance between unit descriptors under which two points vote for each other's images. */
        const val VOTE_RADIUS = 0.4f
        /**
         * An image becomes a candidate only once this many of the current image's descriptors find
         * it.
         */
        const val MIN_VOTES = 9
        /** Pixels, on images scaled to the largest image size. */
        const val INLIER_DISTANCE = 4f
        const val ESTIMATE_TIMEOUT_MS = 2000L
    }
}
