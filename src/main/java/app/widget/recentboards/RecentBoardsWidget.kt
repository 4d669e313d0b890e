/*
 * Shows a home-screen widget that lists recent boards. provideGlance fetches the boards, starts an
 * image load for every board in parallel, waits for all of them, and only then hands content to
 * Glance. A successful fetch goes through SuccessContent to RecomposeContent, which draws one
 * tappable row per board. A failed fetch or a thrown exception goes through ErrorContent to
 * RecomposeWidget, which shows a single error message. Rows read board.bitmap while composing and
 * draw an icon only when it is non-null.
 */
package app.widget.recentboards

import android.content.Context
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider as DayNightColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.mellerix.mellerixApp.networking.models.MNBoard
import com.mellerix.mellerixApp.networking.models.RecentBoardsResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import app.R
import app.helpers.LaunchAction
import app.helpers.Logger
import app.network.ApiClient
import app.network.Result
import app.session.LaunchActionHelper
import app.utils.choose

/**
 * A Glance widget whose whole layout is decided by one fetch in provideGlance, so nothing is
 * composed until that fetch and the image loads finish.
 */
class RecentBoardsWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Any exception from the fetch is wrapped as Result.Failure, so a thrown error and an
        // unsuccessful response both end on the error view.
        when (val result = try { ApiClient.fetchRecentBoards(context) } catch (e: Exception) { Result.Failure(e) }) {
            is Result.Success -> {
                // The cast assumes a successful value is always a RecentBoardsResponse; any other
                // type throws ClassCastException here instead of reaching the error branch.
                val boards = (result.requireValue() as RecentBoardsResponse).getRecentBoards()

                // Download all images in parallel
                coroutineScope {
                    // coroutineScope suspends until every async child completes, and awaitAll
                    // rethrows the first failure and cancels the remaining loads. The loaded
                    // values are discarded, so the loads matter only for their effect on each
                    // board.
                    boards
                        .map { board ->
                            async { board.loadImage(context) }
                        }
                        .awaitAll()
                }


                // This is reached only after every image load has finished.
                provideContent { SuccessContent(context, result) }
            }
            is Result.Failure -> provideContent { ErrorContent(result, context) }
        }
    }

    @Composable
    private fun SuccessContent(context: Context, result: Result.Success) {
        // Reads the board list from the result again rather than taking the list built in
        // provideGlance.
        RecomposeContent(context, (result.requireValue() as RecentBoardsResponse).getRecentBoards())
    }

    @Composable
    private fun ErrorContent(result: Result.Failure, context: Context) {
        // The log call sits inside a composable, so it runs each time this content is composed,
        // not once per failed fetch.
        Logger.error(tag = "RecentBoardsWidget", message = "Api request failed: $result")
        RecomposeWidget(context)
    }


    @Composable
    private fun RecomposeWidget(context: Context) {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(Color.White)
                .appWidgetBackground(),
            contentAlignment = Alignment.Center
        ) {
            // The error text comes from a string resource and is centred on a fixed white
            // background.
            Text(
                text = ContextCompat.getString(context, R.string.recent_boards_error),
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium)
            )
        }
    }


    @Composable
    private fun RecomposeContent(context: Context, items: List<MNBoard>) {
        // The outer column rounds the widget's corners, and the inner column adds 5dp above and
        // below the list.
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .cornerRadius(10.dp)
        ) {
            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
            ) {
                LazyColumn {
                    // Each board becomes one row with its icon, title and chevron, followed by a
                    // divider unless it is the last board.
                    items(items) { board ->
                        Column(
                            modifier = GlanceModifier
                                .background(
                                    DayNightColorProvider(day = Color(0xFFE6E8EA), night = Color(0xFF262626))
                                )
                                .clickable {
                                    // The pending intent is built only when the row is tapped, and
                                    // it targets navigation to this board's id.
                                    val pendingIntent = LaunchActionHelper.createPendingIntent(
                                        launchAction = LaunchAction.Navigation(board.id, "Android widget"),
                                        context = context
                                    )

                                    // From API 34 the send passes the result code 1; older
                                    // versions use the plain send.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                        pendingIntent.send(1)
                                    } else {
                                        pendingIntent.send()
                                    }
                                }
                        ) {
                            Row(
                                modifier = GlanceModifier
                                    .fillMaxWidth()
                                    .padding(vertical = 12.dp)
                                    .padding(horizontal = 16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Copying the property into a local lets the null check below
                                // smart-cast it for ImageProvider.
                                val bitmap = board.bitmap

                                if (bitmap != null) {
                                    // Non-local-bitmap icons sit in a 26dp rounded box. choose
                                    // picks between two values using board.isImageRegular: a
                                    // transparent background with the image at 26dp, filling the
                                    // box, or the board's resolved element colour with a 16dp
                                    // icon, leaving (26 - 16) / 2 = 5dp on each side. Both
                                    // variants are tinted with board.colourSpace.
                                    if (board.iconType != MNBoard.IconType.LOCAL_BITMAP && board.bitmap != null) {
                                        // Icon drawn on a rounded, tinted background
                                        Box(
                                            modifier = GlanceModifier
                                                .size(26.dp, 26.dp)
                                                .background(
                                                    choose(
                                                        board.isImageRegular,
                                                        Color.Transparent,
                                                        Color(board.elementColour.resolveColor(context).toULong())
                                                    )
                                                )
                                                .cornerRadius(6.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Image(
                                                provider = ImageProvider(bitmap),
                                                contentDescription = board.title,
                                                modifier = GlanceModifier.size(
                                                    choose(board.isImageRegular, 26.dp, 16.dp)
                                                ),
                                                colorFilter = ColorFilter.tint(ColorProvider(board.colourSpace))
                                            )
                                        }
                                    } else {
                                        // LOCAL_BITMAP icons are drawn directly at 26dp, with no
                                        // background box and no tint.
                                        Image(
                                            provider = ImageProvider(bitmap),
                                            contentDescription = board.title,
                                            modifier = GlanceModifier.size(26.dp)
                                        )
                                    }
                                }

                                // A zero-height box gives a fixed 10dp gap between the icon and
                                // the title. When there is no bitmap, the gap still comes first.
                                Box(
                                    modifier = GlanceModifier
                                        .width(10.dp)
                                        .height(0.dp)
                                ) {}

                                // The title is limited to one line and switches colour between day
                                // and night themes.
                                Text(
                                    text = board.title,
                                    style = TextStyle(
                                        color = DayNightColorProvider(day = Color(0xFF333333), night = Color(0xFFF2F2F2)),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Normal,
                                        textAlign = TextAlign.Start
                                    ),
                                    maxLines = 1
                                )

                                // The weighted spacer takes all leftover width, which pushes the
                                // chevron to the trailing edge of the row.
                                Spacer(modifier = GlanceModifier.defaultWeight())

                                // The chevron's tint is read from a colour resource through the
                                // context each time the row is composed.
                                Image(
                                    provider = ImageProvider(R.drawable.ic_chevron_right),
                                    contentDescription = "right chevron",
                                    modifier = GlanceModifier.size(16.dp),
                                    colorFilter = ColorFilter.tint(
                                        ColorProvider(Color(context.getColor(R.color.chevron_tint)))
                                    )
                                )
                            }

                            // Add a divider
                            if (board != items.last()) {
                                // The divider is skipped by comparing the board with items.last()
                                // using equality. Any earlier board equal to the last one also
                                // gets no divider. An empty list composes no rows, so last() is
                                // never called on it.
                                Spacer(
                                    modifier = GlanceModifier
                                        .height(1.dp)
                                        .fillMaxWidth()
                                        .background(
                                            DayNightColorProvider(day = Color(0x19323B4A), night = Color(0x26FFFFFF))
                                        )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
