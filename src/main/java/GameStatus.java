/**
 * Holds one player's round state: initial(n) gives 2n attempts and n placeholders, so n=3 gives 6
 * attempts and "---", while totalScore carries over between rounds.
 */
public class GameStatus
{

    StringBuffer guessWord;
    int totalScore;
    int totalAttempts;
    int remainingAttempts;

    public GameStatus()
    {
    }

    public GameStatus( int wordLength )
    {
        initial( wordLength );
    }

    void initial( int wordLength )
    {
        totalAttempts = wordLength * 2;
        remainingAttempts = totalAttempts;
        guessWord = new StringBuffer( wordLength );
        for( int i = 0; i < guessWord.capacity(); i++ )
        {
            guessWord.append( GameCommunicator.PLACE_HOLDER );
        }
    }
}
