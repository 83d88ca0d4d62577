/*
 * Stand-in for the carrier's SMS billing service; it is not part of the game and is not rebuilt.
 * On a phone, Popup's purchase goes out as a premium SMS through the handset's messaging API
 * (WMA, javax.wireless.messaging: Connector.open("sms://" + number), then send a TextMessage),
 * and the carrier bills it. Neither MIDP 2.0 nor MicroEmulator has that API or a carrier.
 * This stand-in sends nothing and answers every send unpaid (non-zero), so the game says
 * 购买失败 and grants nothing. Only a test's own call to answer(0) makes it answer paid.
 */
final class SmsBilling {
    private static int answer = 1;

    // 0: the carrier billed the message; anything else: not sent, not paid
    static int send(String number, String text) {
        return answer;
    }

    // for tests only
    static void answer(int result) {
        answer = result;
    }
}
