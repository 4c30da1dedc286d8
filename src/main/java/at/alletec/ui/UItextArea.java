package at.alletec.ui;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * A multi-line text: a native text area (rows and columns in characters) or an ACE editor
 * (height and width in pixels, width 0 = full width).
 */
@Entity
public class UItextArea extends UIelement {

	private static final long serialVersionUID = 1L;

	public enum TextArea {
		NATIVE, ACEEEDITOR
	}

	@Enumerated(EnumType.STRING)
	private TextArea textArea;
	private String aceMode;
	private int rows;
	private int columns;

	protected UItextArea() {
	}

	/**
	 * aceMode is the name of an editor mode, or null.
	 */
	public UItextArea(UItab tab, String fieldName, int displayName, int description, TextArea textArea, String aceMode, int rows, int columns) {
		super(tab, fieldName, displayName, description);
		this.textArea = textArea;
		this.aceMode = aceMode;
		this.rows = rows;
		this.columns = columns;
	}

	public TextArea getTextArea() {
		return textArea;
	}

	public String getAceMode() {
		return aceMode;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}
}
