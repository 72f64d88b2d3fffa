/*
 * Holds one row of a score table: its position, the player's name and the score. The constructor
 * sets them, and the class has only getters, no setters.
 */
package mcloud.sik.hiscores;

/**
 * One line of a score table.
 */
public class HighscoreResult
{
    private int position;
    private String name;
    private int score;

    public HighscoreResult( int position, String name, int score )
    {
        this.position = position;
        this.name = name;
        this.score = score;
    }

    public int getPosition()
    {
        return position;
    }

    public String getName()
    {
        return name;
    }

    public int getScore()
    {
        return score;
    }
}
