package elnolor;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class TerminalManager {

	/**
	 * With no name, the first PC/SC reader that has a card present, else the first reader; with a
	 * name, the reader whose name contains it.
	 * 
	 * @throws CardException when there is no such reader
	 */
	public static CardTerminal getTheReader(String name) throws CardException {
		List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
		for (CardTerminal terminal : terminals) {
			if (name == null ? terminal.isCardPresent() : terminal.getName().contains(name)) {
				return terminal;
			}
		}
		if (name == null && !terminals.isEmpty()) {
			return terminals.get(0);
		}
		throw new CardException("No card reader" + (name == null ? "" : " named " + name));
	}

}
