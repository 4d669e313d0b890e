/*
 * Renders a home-screen widget with two tappable rows, new note above new to-do, separated by a 1
 * dp divider. provideGlance hands renderContent to provideContent, which builds the nested columns
 * and takes each row's contents from QuickAddButtons. A tap on a row calls launchNoteIntent or
 * launchTodoIntent. These ask LaunchActionHelper for a PendingIntent carrying a NewElement launch
 * action of the matching type and then send it.
 */
package app.ui

import android.content.Context
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import app.helpers.LaunchAction
import app.helpers.NewElementType
import app.session.LaunchActionHelper

/** Widget with buttons to create a new note or a new to-do. */
class QuickAddWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The Context passed to provideGlance is captured here and reused by the click handlers.
        provideContent {
            renderContent(context)
        }
    }

    @Composable
    private fun renderContent(context: Context) {
        // The outer column carries the widget background and 20 dp rounded corners; the inner
        // column paints the row colour, with a light and a dark theme value.
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .appWidgetBackground()
                .cornerRadius(20.dp),
        ) {
            Column(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .background(ColorProvider(Color(0xFFE6E8EA), Color(0xFF262626))),
            ) {
                // Each row is 52 dp tall with 16 dp side padding plus 1 dp at the top, and centres
                // its icon and label vertically.
                Row(
                    modifier = GlanceModifier
                        .clickable {
                            launchNoteIntent(context)
                        }
                        .height(52.dp)
                        .padding(horizontal = 16.dp)
                        .padding(top = 1.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = QuickAddButtons.getNoteRowContent(),
                )
                // Divider between the two rows
                Spacer(
                    modifier = GlanceModifier
                        .height(1.dp)
                        .fillMaxWidth()
                        .background(ColorProvider(Color(0x19323B4A), Color(0x26FFFFFF))),
                )
                Row(
                    modifier = GlanceModifier
                        .clickable {
                            launchTodoIntent(context)
                        }
                        .height(52.dp)
                        .padding(horizontal = 16.dp)
                        .padding(top = 1.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = QuickAddButtons.getTodoRowContent(),
                )
            }
        }
    }

    /**
     * Only the NewElementType differs between this method and launchTodoIntent.
     */
    private fun launchNoteIntent(context: Context) {
        val intent = LaunchActionHelper.createPendingIntent(
            LaunchAction.NewElement(
                NewElementType.NOTE
            ),
            context,
        )

        // On API level 34 (UPSIDE_DOWN_CAKE) and above the intent is sent with result code 1;
        // older levels use the no-argument send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent.send(1)
        } else {
            intent.send()
        }
    }

    private fun launchTodoIntent(context: Context) {
        val intent = LaunchActionHelper.createPendingIntent(
            LaunchAction.NewElement(
                NewElementType.TODO
            ),
            context,
        )

        // Same version split as in launchNoteIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent.send(1)
        } else {
            intent.send()
        }
    }
}
