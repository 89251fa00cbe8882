package elnolor;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A CardTerminal that passes everything to the one it wraps and prints each command APDU and its
 * response as hex to System.out.
 */
public class LoggingCardTerminal extends CardTerminal {

	private final CardTerminal terminal;

	private LoggingCardTerminal(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public static CardTerminal getInstance(CardTerminal terminal) {
		return new LoggingCardTerminal(terminal);
	}

	@Override
	public String getName() {
		return terminal.getName();
	}

	@Override
	public Card connect(String protocol) throws CardException {
		return new LoggingCard(terminal.connect(protocol));
	}

	@Override
	public boolean isCardPresent() throws CardException {
		return terminal.isCardPresent();
	}

	@Override
	public boolean waitForCardPresent(long timeout) throws CardException {
		return terminal.waitForCardPresent(timeout);
	}

	@Override
	public boolean waitForCardAbsent(long timeout) throws CardException {
		return terminal.waitForCardAbsent(timeout);
	}

	private static class LoggingCard extends Card {

		private final Card card;

		LoggingCard(Card card) {
			this.card = card;
		}

		@Override
		public ATR getATR() {
			return card.getATR();
		}

		@Override
		public String getProtocol() {
			return card.getProtocol();
		}

		@Override
		public CardChannel getBasicChannel() {
			return new LoggingChannel(this, card.getBasicChannel());
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException {
			return new LoggingChannel(this, card.openLogicalChannel());
		}

		@Override
		public void beginExclusive() throws CardException {
			card.beginExclusive();
		}

		@Override
		public void endExclusive() throws CardException {
			card.endExclusive();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			return card.transmitControlCommand(controlCode, command);
		}

		@Override
		public void disconnect(boolean reset) throws CardException {
			card.disconnect(reset);
		}
	}

	private static class LoggingChannel extends CardChannel {

		private final Card card;
		private final CardChannel channel;

		LoggingChannel(Card card, CardChannel channel) {
			this.card = card;
			this.channel = channel;
		}

		@Override
		public Card getCard() {
			return card;
		}

		@Override
		public int getChannelNumber() {
			return channel.getChannelNumber();
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) throws CardException {
			System.out.println(">> " + HexUtils.encodeHexString_imp(command.getBytes()));
			ResponseAPDU response = channel.transmit(command);
			System.out.println("<< " + HexUtils.encodeHexString_imp(response.getBytes()));
			return response;
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
			byte[] bytes = new byte[command.remaining()];
			command.get(bytes);
			byte[] answer = transmit(new CommandAPDU(bytes)).getBytes();
			response.put(answer);
			return answer.length;
		}

		@Override
		public void close() throws CardException {
			channel.close();
		}
	}

}
