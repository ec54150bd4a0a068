/*
 * Provides an EditText whose three constructors all install one input filter. The filter rejects
 * any insertion that contains a surrogate or other-symbol character.
 */
package jp.ralrerel.freecell;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

// 絵文字入力禁止のエディットテキストクラス
class NoEmojiEditText extends EditText {

	public NoEmojiEditText(Context context) {
		super(context);
		installEmojiFilter();
	}

	public NoEmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		installEmojiFilter();
	}

	public NoEmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		installEmojiFilter();
	}

	private void installEmojiFilter() {
		EmojiFilter filter = new EmojiFilter();
		// Replaces the view's whole filter array with this single filter.
		setFilters(new InputFilter[]{filter});
	}
	
	// 絵文字を禁止するFilterクラス
	private class EmojiFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// 絵文字の場合はString型"";入力させないようにするフィルター処理
			for (int i = start; i < end; i++) {
				int type = Character.getType(source.charAt(i));
				// The whole inserted chunk is rejected, not just the bad character, so pasting
				// "ab☺" inserts nothing. Characters outside the BMP arrive as surrogates and are
				// caught the same way.
				if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
					return "";
				}
			}
			// nullを返すことでフィルタ処理無し
			return null;
		}
	}
}
