/*
 * Base for scale drivers: it holds the Connector that subclasses talk through and declares the
 * operations each driver must supply, from search and settings to commodity, label and PLU
 * downloads. Implementations of downloadLabel can get their payload from getDataByLabel, which
 * maps each label size to one slot of the labels array.
 */
package com.fenbenor.electricscale;

import com.fenbenor.electricscale.bean.ElectricScaleBean;
import com.fenbenor.electricscale.conn.Connector;

import java.util.List;

public abstract class AbstractES {
    Connector connector;

    private String[] labels={
            "",
            "",
            "",
            ""
    };
    /**
     * Label sizes, which getDataByLabel maps in declaration order to labels[0] through labels[3].
     */
    enum LABEL{
        LABEL_40x30,
        LABEL_56x40,
        LABEL_60x40,
        LABEL_80x60,
    };



    public AbstractES(Connector connector) {
        this.connector = connector;
    }

    /**
     * 搜索电子枰
     * @return
     */
    public abstract List<ElectricScaleBean> search();

    /**
     * 设置电子枰信息
     * @param scaleBean
     * @return
     */
    public abstract boolean setElectricInfo(ElectricScaleBean scaleBean) ;

    /**
     * 更新商品信息
     * @param data
     * @return
     */

    public abstract boolean downloadCommodity(String data);

    /**
     * 更新标签数据
     * @param label
     * @return
     */

    public abstract boolean downloadLabel(LABEL label);

    /**
     * 更新plu键
     * @param pluKey
     * @return
     */
    public abstract boolean downloadPluKey( String pluKey);

    /**
     * 所支持连接的类型
     * @return
     */
    public abstract List<String> connectTypes();

    String getDataByLabel(LABEL label){
        switch (label){
            case LABEL_40x30:
                return labels[0];
            case LABEL_56x40:
                return labels[1];
            case LABEL_60x40:
                return labels[2];
            case LABEL_80x60:
                return labels[3];
        }
        // No constant reaches this line, since all four have a case; it is here because the switch
        // has no default and the method must return. A null label throws at the switch instead.
        return labels[0];
    }
}
