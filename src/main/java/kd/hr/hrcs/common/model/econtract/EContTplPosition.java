/*
 * Collects signature positions in two lists, one per side, in the order they are added.
 */
package kd.hr.hrcs.common.model.econtract;

import java.util.ArrayList;
import java.util.List;

/**
 * 合同模板的签章位置：发起方（企业）与接收方（个人）各自的位置。
 */
public class EContTplPosition {

    /**
     * The lists are final and created up front, so the getters never return null; they return the
     * live lists, so callers can add to them or clear them directly.
     */
    private final List<Position> sendUserPositions = new ArrayList<>();
    private final List<Position> receiveUserPositions = new ArrayList<>();

    public void addSendUserPosition(Position position) {
        sendUserPositions.add(position);
    }

    public void addReceiveUserPosition(Position position) {
        receiveUserPositions.add(position);
    }

    public List<Position> getSendUserPositions() {
        return sendUserPositions;
    }

    public List<Position> getReceiveUserPositions() {
        return receiveUserPositions;
    }
}
