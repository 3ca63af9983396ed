/*
 * Binds no_access_dialog by hand: inflate inflates the layout without a parent and passes it to
 * bind, which fetches each child view by id into the matching field.
 */
package v

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import rentabex.verify.sdkNew.R

/** Binding of res/layout/no_access_dialog.xml. */
class NoAccessDialogBinding private constructor(
    val root: LinearLayout,
    val header: View,
    val iconView: ImageView,
    val title: TextView,
    val subtitle: TextView,
    val divider: View,
    val spacer: View,
    val buttonContainer: LinearLayout,
    val card: CardView,
    val button: TextView
) {
    companion object {
        /**
         * With a null parent and attach false, the caller must attach root itself.
         */
        fun inflate(inflater: LayoutInflater): NoAccessDialogBinding =
            bind(inflater.inflate(R.layout.no_access_dialog, null, false))

        /**
         * The layout's root must be a LinearLayout for the cast, and every listed id has to be in
         * the layout.
         */
        fun bind(root: View): NoAccessDialogBinding = NoAccessDialogBinding(
            root as LinearLayout,
            root.findViewById(R.id.header),
            root.findViewById(R.id.iconView),
            root.findViewById(R.id.title),
            root.findViewById(R.id.subtitle),
            root.findViewById(R.id.divider),
            root.findViewById(R.id.spacer),
            root.findViewById(R.id.buttonContainer),
            root.findViewById(R.id.card),
            root.findViewById(R.id.button)
        )
    }
}
