package entities.interfaces;

import entities.common.ContextVO;
import entities.common.UserProfileVO;

import java.util.Set;

/**
 * A scored snapshot of one person on one social network.
 */
public interface UserState {

    /**
     * Level2Account.getUserStateId gives this id, and UserStateHelper.fetchUserState looks the
     * state up by it.
     */
    String getUserStateId();

    String getSocialNetworkUserId();

    String getSocialNetworkName();

    UserProfileVO getMe();

    Set<UserProfileVO> getFriends();

    Set<ContextVO> getContexts();
}
