/*
 * Reads the app's package name, display label and version name fresh on each snapshot call. The
 * version is null when the package info has no versionName, and the builder then omits app.ver.
 */
package droom.daro.internal.bid.provider

import android.content.Context
import android.content.pm.PackageInfo
import com.cynetia.rtbcore.provider.AppInfoSnapshot
import com.cynetia.rtbcore.provider.SnapshotProvider

class AppInfoProvider(
    private val context: Context,
    private val packageInfo: PackageInfo,
) : SnapshotProvider<AppInfoSnapshot> {
    override fun snapshot() = AppInfoSnapshot(
        bundle = context.packageName,
        name = context.applicationInfo.loadLabel(context.packageManager).toString(),
        version = packageInfo.versionName,
    )
}
