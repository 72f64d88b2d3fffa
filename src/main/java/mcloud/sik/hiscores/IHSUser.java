package mcloud.sik.hiscores;

import mcloud.sik.common.ISIKUser;

/**
 * Host of the HiScores module: also receives the score tables.
 */
public interface IHSUser extends ISIKUser
{
    /**
     * Receives one category's results for a view, with a position.
     */
    void returnResultTable( String category, int view, HighscoreResult[] results, int position );
}
